// Stand-in for the Nutsplay sign-in SDK's message helper: the SDK's message goes to the handler as "value".
package com.nutsplay.gamesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class Utils
{
	public static void showMessage(Handler handler, Context context, String tag)
	{
		Message msg = handler.obtainMessage();
		msg.getData().putString("value", tag + ": no network connection");
		handler.sendMessage(msg);
	}
}
