// Stand-in for androidx.core.os.ConfigurationCompat (androidx core is served only as an AAR):
// reads the configuration's locale list.
package androidx.core.os;

import android.content.res.Configuration;

public final class ConfigurationCompat
{
	public static LocaleListCompat getLocales(Configuration configuration)
	{
		return new LocaleListCompat(configuration.getLocales());
	}
}
