// Stand-in for the PerforMad tracking SDK (not served): each call is logged.
package cn.performad.trackingcode.android;

import android.content.Context;
import android.util.Log;

public class PerforMadTrackingCode
{
	public static void setConversionId(String id) { Log.i("PerforMad", "setConversionId " + id); }
	public static void setMarketChannel(String channel) { Log.i("PerforMad", "setMarketChannel " + channel); }
	public static void setDispatchPolicy(int policy, boolean check) { Log.i("PerforMad", "setDispatchPolicy " + policy + "," + check); }
	public static void onStart(Context context) { Log.i("PerforMad", "onStart"); }
	public static void onStop(Context context) { Log.i("PerforMad", "onStop"); }
	public static void onEvent(Context context, String id, String event) { Log.i("PerforMad", "onEvent " + id + "," + event); }
	public static void onEvent(Context context, String id, String value, String event) { Log.i("PerforMad", "onEvent " + id + "," + value + "," + event); }
}
