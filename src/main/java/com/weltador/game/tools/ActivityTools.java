/*
 * Static helpers the game calls for platform work: dialogs, device and package facts, file
 * deletion, an update download and install, and a web page over the game view. Nearly all of them
 * read s_MainAct, so init must run before them, and setWebLayout must run before OpenUrl and
 * CloseUrl. Helpers that touch views and may be called from another thread post through
 * runOnUiThread. The web page's progress lives in s_WebState, which OpenUrl, the page client and
 * CloseUrl move between the three WEB_ values, and WebState reports it to a poller.
 */
package com.weltador.game.tools;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.weltador.slg01.tools.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;

// Tools for the game; calls from the native side run their UI work on the UI thread.
public class ActivityTools
{
	public static final String TAG = "ActivityTools";
	/**
	 * Values WebState hands to a caller polling the page, e.g. 1 from OpenUrl until the page
	 * finishes, then 2.
	 */
	public static final int WEB_CLOSED = 0;
	public static final int WEB_LOADING = 1;
	public static final int WEB_LOADED = 2;

	/**
	 * Null until init; a helper that reads it before then throws a NullPointerException.
	 */
	public static Activity s_MainAct = null;
	/**
	 * Folder the update download is written to, so SetWritePath must run before a download starts.
	 */
	public static String s_WritePath = "";
	public static FrameLayout s_WebLayout = null;
	public static WebView s_WebView = null;
	public static int s_WebState = WEB_CLOSED;
	static ActivityTools s_Instance = null;

	public static ActivityTools GetInstance()
	{
		// Created on the first call and kept for the process.
		if (s_Instance == null) s_Instance = new ActivityTools();
		return s_Instance;
	}

	public void init(Activity act) { s_MainAct = act; }

	// A hidden layout over the engine's view, holding the web page OpenUrl shows.
	public void setWebLayout(Activity act)
	{
		s_WebLayout = new FrameLayout(act);
		s_WebView = new WebView(act);
		s_WebView.getSettings().setJavaScriptEnabled(true);
		s_WebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url) { if (s_WebState != WEB_CLOSED) s_WebState = WEB_LOADED; }
		});
		s_WebLayout.addView(s_WebView);
		// Hidden until OpenUrl; addContentView lays it over the existing content at full size.
		s_WebLayout.setVisibility(View.GONE);
		act.addContentView(s_WebLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public static void SetWritePath(String tPath) { s_WritePath = tPath; }

	static PackageInfo Info()
	{
		try {
			// GET_SIGNATURES makes the returned info carry the signatures GetKeyHash reads.
			return s_MainAct.getPackageManager().getPackageInfo(s_MainAct.getPackageName(), PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			// On failure a blank PackageInfo is returned, whose versionName and signatures are
			// null and versionCode is 0; GetKeyHash then logs the NullPointerException its loop
			// raises.
			return new PackageInfo();
		}
	}

	// Logs the Base64 SHA hash of the signing certificate: the key hash Facebook asks for.
	public static void GetKeyHash()
	{
		try {
			for (Signature signature : Info().signatures)
			{
				// One log line per signing certificate; NO_WRAP keeps the Base64 text free of line
				// breaks.
				Log.d(TAG, "KeyHash: " + Base64.encodeToString(MessageDigest.getInstance("SHA").digest(signature.toByteArray()), Base64.NO_WRAP));
			}
		} catch (Exception e) {
			Log.e(TAG, "KeyHash: " + e);
		}
	}

	// The IMEI, or "" where the permission was refused or the device has none.
	public static String GetDeviceID()
	{
		if (ContextCompat.checkSelfPermission(s_MainAct, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return "";
		String tId = ((TelephonyManager) s_MainAct.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		return tId == null ? "" : tId;
	}

	public static String GetAndroidID()
	{
		return Settings.Secure.getString(s_MainAct.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	// The dialog's buttons run yes and no (either may be null); the caller creates and shows it.
	public static AlertDialog.Builder ShowDialog(Activity act, int titleId, int messageId, int yesId, int noId, final Runnable yes, final Runnable no)
	{
		return new AlertDialog.Builder(act).setTitle(titleId).setMessage(messageId)
				.setPositiveButton(yesId, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) { if (yes != null) yes.run(); }
				})
				.setNegativeButton(noId, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) { if (no != null) no.run(); }
				});
	}

	// Yes ends the game: the activity finishes, and its onDestroy ends the process.
	public static void ExitDialog()
	{
		// Builds and shows the dialog on the calling thread, unlike the helpers that post through
		// runOnUiThread; the no button gets null, so it only closes the dialog.
		ShowDialog(s_MainAct, R.string.notice_exit_title, R.string.notice_exit_ask, R.string.notice_yes, R.string.notice_no, new Runnable()
		{
			public void run() { s_MainAct.finish(); }
		}, null).create().show();
	}

	/**
	 * Posts to the UI thread, so it may be called from any thread.
	 */
	public static void NoticeOpenStore() { s_MainAct.runOnUiThread(new ShowOldGameDialogRunnable()); }

	public static void DeleteForAll(File file)
	{
		if (file.isDirectory())
		{
			// Children go first because File.delete does not remove a directory that still has
			// entries.
			for (File child : file.listFiles()) DeleteForAll(child);
		}
		// The result of delete is ignored, so a file that cannot be removed is left without an
		// error.
		file.delete();
	}

	public static String GetPackageVersionName() { return Info().versionName; }

	public static int GetPackageVersionCode() { return Info().versionCode; }

	public static void InstallApk(Activity act, String tPath, String tName)
	{
		act.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(tPath, tName)), "application/vnd.android.package-archive")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	// A notice with the text; its yes downloads tUrl into the write path as tName, then installs it.
	public static void ShowNoticeUpdate(final String tStrText, final String tUrl, final String tName)
	{
		// Run on its own thread from the yes button, since Android does not allow network reads on
		// the UI thread.
		final Runnable download = new Runnable()
		{
			public void run()
			{
				try {
					InputStream in = new URL(tUrl).openStream();
					OutputStream out = new FileOutputStream(new File(s_WritePath, tName));
					byte[] buffer = new byte[8192];
					// Copies in 8192-byte chunks until read returns -1 at the end of the stream.
					for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
					out.close();
					in.close();
				} catch (Exception e) {
					Log.e(TAG, "Download of " + tUrl + " failed: " + e);
					// A failed download is only logged, and no install starts.
					return;
				}
				// The installer is started back on the UI thread.
				s_MainAct.runOnUiThread(new Runnable()
				{
					public void run() { InstallApk(s_MainAct, s_WritePath, tName); }
				});
			}
		};
		s_MainAct.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The notice reuses the exit dialog's title; the no button has no listener and
				// only closes it.
				new AlertDialog.Builder(s_MainAct).setTitle(R.string.notice_exit_title).setMessage(tStrText)
						.setPositiveButton(R.string.notice_yes, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which) { new Thread(download).start(); }
						})
						.setNegativeButton(R.string.notice_no, null).create().show();
			}
		});
	}

	public static boolean IsWifi()
	{
		NetworkInfo info = ((ConnectivityManager) s_MainAct.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// False with no active network, or on any network type other than Wi-Fi.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static void OpenUrl(final String tUrl, final String tParam)
	{
		s_MainAct.runOnUiThread(new Runnable()
		{
			public void run()
			{
				s_WebState = WEB_LOADING;
				s_WebLayout.setVisibility(View.VISIBLE);
				s_WebView.loadUrl(tUrl + tParam);
			}
		});
	}

	public static void CloseUrl()
	{
		s_MainAct.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// CLOSED is set before stopLoading so a late onPageFinished does not report the
				// page as loaded.
				s_WebState = WEB_CLOSED;
				s_WebView.stopLoading();
				s_WebLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Read by the poller without posting to the UI thread.
	 */
	public static int WebState() { return s_WebState; }
}
