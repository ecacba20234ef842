// Stand-in for androidx.core.os.LocaleListCompat (androidx core is served only as an AAR): wraps
// the platform LocaleList.
package androidx.core.os;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListCompat
{
	private final LocaleList list;

	LocaleListCompat(LocaleList list)
	{
		this.list = list;
	}

	public int size()
	{
		return list.size();
	}

	public Locale get(int index)
	{
		return list.get(index);
	}
}
