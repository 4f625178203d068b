// Stand-in for the Nutsplay sign-in SDK (not rebuilt): its flash screen (result 2138) and login window (result
// 2131) are the SDK's and are answered by the host; the stored login is read from the SDK's preferences.
package com.nutsplay.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class NutsplayUtil
{
	public static final String PREFS = "nutsplay";

	public static void init(Activity act, String appId, String appKey)
	{
		act.startActivityForResult(new Intent("com.nutsplay.gamesdk.FLASH"), 2138);
	}

	public static void showLogin(Activity act)
	{
		act.startActivityForResult(new Intent("com.nutsplay.gamesdk.LOGIN"), 2131);
	}

	public static String getLocalTicket(Context context)
	{
		return context.getSharedPreferences(PREFS, 0).getString("ticket", "");
	}

	public static String getLocalAccount(Context context)
	{
		return context.getSharedPreferences(PREFS, 0).getString("account", "");
	}
}
