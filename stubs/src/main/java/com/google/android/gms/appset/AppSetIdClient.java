// Stand-in for Google Play services' AppSetIdClient (only served as an AAR): one app-scoped id per
// install (a random UUID kept in private preferences).
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class AppSetIdClient
{
	private final Context context;

	AppSetIdClient(Context context)
	{
		this.context = context.getApplicationContext();
	}

	public Task<AppSetIdInfo> getAppSetIdInfo()
	{
		SharedPreferences prefs = context.getSharedPreferences("standin_appset", Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).commit();
		}
		Task<AppSetIdInfo> task = new Task<>();
		task.setResult(new AppSetIdInfo(id, AppSetIdInfo.SCOPE_APP));
		return task;
	}
}
