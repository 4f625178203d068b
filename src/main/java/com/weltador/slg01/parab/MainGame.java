/*
 * Hosts the Cocos2d-x game as a full-screen Android activity and links its native code to Android
 * services through static methods and native callbacks. Native code calls the static_ methods,
 * which rely on s_Game and s_AppContext being set in onCreate first. Login tickets come from
 * onActivityResult or the locally stored ticket. They are kept in s_GameSDKUID and s_IsLoginWin
 * and sent back to native code through J2CLoginBack, queued on the GL thread. Payment results
 * return the same way through J2CPayBackJava. SDK and tracking setup runs in PermissionDone once
 * the phone-state permission question is settled.
 */
package com.weltador.slg01.parab;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import cn.performad.trackingcode.android.PerforMadTrackingCode;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.weltador.game.tools.ActivityTools;
import com.weltador.game.tools.NotificationMessage;
import com.weltador.game.tools.NotificationService;
import com.facebook.appevents.AppEventsLogger;
import com.litesuits.common.assist.Network;
import com.nutsplay.gamesdk.NutsplayUtil;
import com.nutsplay.gamesdk.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" ,"NewApi","ShowToast"})
public class MainGame extends Cocos2dxActivity 
{
	// Set in onCreate, as is s_AppContext; any static_ method that dereferences either one needs
	// onCreate to have run first.
	public static MainGame s_Game 				= null;
	public static Context 	s_AppContext 		= null;
	public static SdkGoogleTools s_SdkGoogleTools = null;
	
	// Login ticket handed to native code; static_SdkGetString joins it with s_GameSessionID, but
	// only while s_IsLoginWin is true.
	public static String 	s_GameSDKUID		= "";
	public static String 	s_GameSessionID		= "";
	// When true, static_SdkLogin replays gameLogin with the stored ticket instead of showing the
	// login UI.
	public static boolean 	s_IsLoginWin		= false;

    @SuppressLint("HandlerLeak")
	static Handler handler = new Handler(){
    	 @Override
    	 public void handleMessage(Message msg){
             super.handleMessage(msg);
             Bundle bundle  = msg.getData();
             String val = bundle.getString("value");
             System.out.println("Sdk Request Back:" + val);
         }
    };
			
	// Implemented in the "game" library loaded below; every Java call to it is wrapped in a
	// Runnable queued on the GL surface's thread.
	public static native void J2CLoginBack(String gameSdkUid);
	static{ System.loadLibrary("game"); }

	public static String s_PayString = null;
	// Type, parameter, lock and timestamp shared between static_DoSomething and the UI-thread
	// Runnable it posts.
	public static int s_SomethingType = -1;
	public static String s_SomethingParam = null;
	public static boolean s_SomethingLock = false;
	public static long s_SomethingTime = 0;

	public static native void J2CPayBack(String tStrPayID);
	public static String s_PayBackString = null;

	@Override
	public Cocos2dxGLSurfaceView onCreateView()
	{
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// RGB565 with 16-bit depth and 8-bit stencil
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}

	@Override
	@SuppressLint("InlinedApi")
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		s_Game 			= this;
		s_AppContext 	= getApplicationContext();
		
		Window tWindow = getWindow();
		tWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		tWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// ActivityTools gets this activity and the Cocos2d-x writable path here, before native
		// code can reach the static_ helpers that delegate to it.
		ActivityTools.GetInstance().init(this);
		ActivityTools.GetInstance().setWebLayout(this);
		ActivityTools.SetWritePath(Cocos2dxHelper.getCocos2dxWritablePath());
		ActivityTools.GetKeyHash();
		
	    s_SdkGoogleTools = new SdkGoogleTools();
	    s_SdkGoogleTools.init();	

		// From Android 6.0, READ_PHONE_STATE is granted at runtime: PermissionDone runs at once if
		// it is already held, otherwise after the user answers; below 6.0 it runs directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) 
			{
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);	
			}
			else
			{
				PermissionDone();
			}
		}
		else
		{
			PermissionDone();
		}
	}
			
	public static final int REQUEST_READ_PHONE_STATE = 1;
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
        switch (requestCode) 
        {
        case REQUEST_READ_PHONE_STATE:
        	// grantResults is not checked, so setup continues after a denial as well as a grant.
        	PermissionDone();
            break;
        }
    }
	
	// Initializes the login SDK and the install-tracking libraries; reached only from onCreate or
	// the permission result.
	private void PermissionDone()
	{
	    NutsplayUtil.init(this, "YOUR_APP_ID", "YOUR_APP_KEY");

	    PerforMadTrackingCode.setConversionId("conversionId");			// クライアントに提供されたコンバージョン ID（半角英数字のみ）
	    PerforMadTrackingCode.setMarketChannel("GooglePlay-En");	    	// 流入元マーケットに関する情報（半角英数字のみ）
	    PerforMadTrackingCode.setDispatchPolicy(0, true);    			// 「トラッキングコード重複送信判断機能」を有効にする

	    // Device identifiers must be set before startTracking so the first tracked session carries
	    // them.
	    AppsFlyerLib.getInstance().setImeiData(ActivityTools.GetDeviceID());
	    AppsFlyerLib.getInstance().setAndroidIdData(ActivityTools.GetAndroidID());
	    AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
	}	
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Tracking start and app activation pair with the stop and deactivation calls in onPause.
		PerforMadTrackingCode.onStart(this);
	    AppEventsLogger.activateApp(this);
	}
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	@Override
	protected void onPause() 
	{ 
		super.onPause();
		PerforMadTrackingCode.onStop(this);
		AppEventsLogger.deactivateApp(this);
	}
	@Override
	protected void onDestroy() 
	{ 
		super.onDestroy();
		// The Google helper is released before the process is killed, so no static state here
		// outlives the activity.
		s_SdkGoogleTools.destroyGoogle();
		android.os.Process.killProcess(android.os.Process.myPid());//Android进程管理 
	}

	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
		boolean bRet = false;
	  	// Only the first back key-up (repeat count 0) opens the exit dialog and consumes the
	  	// event; all other keys go to Cocos2dxActivity.
	  	if (keyCode == KeyEvent.KEYCODE_BACK && (event.getRepeatCount() == 0))
	  	{
	  		ActivityTools.ExitDialog();
	  		bRet = true;
	  	} 
	  	else bRet = super.onKeyUp(keyCode, event);
	  	return bRet;
    }
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		System.out.println("OnActivityRes: " + requestCode + "," + resultCode + "," + data);
		switch(requestCode)
		{
		case 2131: // login window
			if (resultCode == Activity.RESULT_OK) 
			{
				// A null or empty "ticket" extra leaves the login state unchanged and native code
				// is not called.
				String Token = data.getStringExtra("ticket");
				if (Token != null && !"".equalsIgnoreCase(Token))
				{
					System.out.println("LoginWin Token: " + Token);
					s_GameSDKUID = Token;
					s_IsLoginWin = true;
					gameLogin();
				}
			}
			break;
		case 2138: // flash screen
			if (resultCode == Activity.RESULT_OK) 
			{
				// The extra is a string, not a boolean; a missing extra parses to false, so the
				// ticket path below runs.
				boolean bShowLogin = Boolean.parseBoolean(data.getStringExtra("showLogin"));				
				if(bShowLogin){
					// If a login is already active, native code is notified on the GL thread and
					// the flag is cleared before the login UI is shown again.
					if(s_IsLoginWin){
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() 
						{
							public void run() 
							{
								J2CGetStringByType(1919, null);
							}
						});
						s_IsLoginWin = false;
					}
					NutsplayUtil.showLogin(this);
					break;
				}
				// With no "ticket" extra, the ticket stored locally by the login SDK is used
				// instead.
				String Token = data.getStringExtra("ticket");
				if(Token == null){
					Token = NutsplayUtil.getLocalTicket(this);
				}
				s_GameSDKUID = Token;
				s_IsLoginWin = true;
				gameLogin();
			}
			break;
		default:
			// Unknown request codes are offered to the Google helper first; super handles the ones
			// it does not claim.
			if (!s_SdkGoogleTools.handleResult(requestCode, resultCode, data))
			{
				super.onActivityResult(requestCode, resultCode, data);
			}
			else { System.out.println("onActivityResult handled by IABUtil."); }
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Instance method so static_SdkLogin can reach it through s_Game; the callback reads
	// s_GameSDKUID when the GL thread runs it.
	private void gameLogin(){
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() 
		{
			public void run() { J2CLoginBack(s_GameSDKUID); }
		});
	}

	// Keeps the last result in s_PayBackString and forwards the same string to native code on the
	// GL thread.
	public static void J2CPayBackJava(final String tStr)
	{
		s_PayBackString = tStr;
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() 
		{
			public void run() { J2CPayBack(tStr); }
		});
	}
	
	// Auto-login: on the UI thread, a non-empty stored ticket shows the account name as a toast
	// and is sent to native code; s_IsLoginWin becomes true only after that callback runs on the
	// GL thread.
	public static void static_AndroidInit()
	{
		s_Game.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
	    		String ticketAuto = NutsplayUtil.getLocalTicket(s_Game);
	    		if(ticketAuto.length() > 0){
	    			Toast.makeText(s_AppContext, NutsplayUtil.getLocalAccount(s_Game),Toast.LENGTH_SHORT).show();
	    			s_GameSDKUID = ticketAuto;
	    			Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() 
					{
						public void run() 
						{
							J2CLoginBack(s_GameSDKUID);
							s_IsLoginWin = true;
						}
					});
	    		}
			}
		});		
	}
	
	public static void static_DeleteForAll(final String tStrPath)
	{ ActivityTools.DeleteForAll(new File(tStrPath)); }

	// Strings go to native code as bytes in the platform default charset.
	public static byte[] static_GetVersionName()
	{
		return ActivityTools.GetPackageVersionName().getBytes();
	}
	
	public static byte[] static_GetVersionCode()
	{
		// A version code of 12 becomes the bytes of "12".
		String tStringOut = "" + ActivityTools.GetPackageVersionCode();
		return tStringOut.getBytes();
	}
	
	public static void static_InstallApk(final String tPath, final String tName)
	{ ActivityTools.InstallApk(s_Game, tPath, tName); }

	public static void static_ShowNoticeUpdate(String tStrText, String tUrl, String tName)
	{ ActivityTools.ShowNoticeUpdate(tStrText, tUrl, tName); }
	
	public static boolean static_IsWifi() { return ActivityTools.IsWifi(); }
	
	// plusTime is an offset in milliseconds from now; 60000 schedules the notification one minute
	// ahead. The app name and icon come from resources.
	public static void static_NotifyAdd(final int specialID, String tTitle, String tContent, long plusTime)
	{
		String appName = s_AppContext.getResources().getString(R.string.app_name);
		long time = plusTime + System.currentTimeMillis();
	
		NotificationMessage msg = new NotificationMessage(specialID, appName, tContent, time, R.drawable.icon);
		NotificationService.SendNotificationService(s_Game, msg);
	}
	
	public static void static_NotifyRemove(final int specialID)
	{
		// An id of -1 sends null instead of a message; any other id sends a message built from the
		// id alone.
		if(specialID == -1){
			NotificationService.SendNotificationService(s_Game, null);
			return;
		}
		NotificationMessage msg = new NotificationMessage(specialID);
		NotificationService.SendNotificationService(s_Game, msg);
	}

	public static void static_CloseUrl()
	{ ActivityTools.CloseUrl(); }
	
	public static void static_OpenUrl(final String tUrl, final String tParam)
	{ ActivityTools.OpenUrl(tUrl, tParam); }		
	
	public static int static_IsOpenWebDone()
	{
		return ActivityTools.WebState();
	}
	
	public static byte[] static_SdkGetString()
	{	
		String tStrOut = "";
		// With uid "abc" and an empty session id the result is "abc|"; before login it is an empty
		// array.
		if(s_IsLoginWin){
			tStrOut = s_GameSDKUID + "|" + s_GameSessionID;
		}
		return tStrOut.getBytes();
	}
	
	// type "0" reports a registration event for the given user id
	public static void static_SdkPayItemXM(String tStr)
	{
		// Comma-separated: "0,12345" reports a registration for user 12345 to both trackers. Any
		// other first field does nothing, and type "0" needs a second field.
		String[] sp = tStr.split(",");
		if(sp.length > 0 && sp[0].equals("0"))
		{
			PerforMadTrackingCode.onEvent(getContext(), sp[1], "register");
			
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put(AFInAppEventParameterName.CUSTOMER_USER_ID, sp[1]);
			AppsFlyerLib.getInstance().trackEvent(s_AppContext, AFInAppEventType.COMPLETE_REGISTRATION, eventValue);
		}
	}

	public static void static_SdkPayXM(final String tStr)
	{
		// The request string is kept, then the purchase is started on the UI thread by
		// SdkGoogleTools.PayItem.
		s_PayString = tStr;
		s_Game.runOnUiThread(new Runnable() 
		{
			public void run() { s_SdkGoogleTools.PayItem(tStr); }
		});
	}
	
	public static void static_SdkLoginXM()
	{
	}	
	
	public static void static_SdkLogin()
	{		
		// Offline, only a message tagged "SdkLogin" is shown; online, a held ticket is resent,
		// otherwise the login UI opens.
		if( Network.isConnected(s_AppContext))
		{
			if(s_IsLoginWin){
				s_Game.gameLogin();
				return;
			}
			NutsplayUtil.showLogin(s_Game);
		}
		else Utils.showMessage(handler, s_AppContext, "SdkLogin");
	}	
	
	public static void static_SdkLogout()
	{		
		if( Network.isConnected(s_AppContext))
		{
			// Logout just reopens the login UI; s_GameSDKUID and s_IsLoginWin keep their values.
			NutsplayUtil.showLogin(s_Game);
		}
		else Utils.showMessage(handler, s_AppContext, "SdkLogout");		
	}		
	
	public static void static_SdkPayment(String tStrPayID, String tPayLoad)
	{
	}

	public static void static_SdkRecharge(String tServerID, String tGameExt)
	{
	}

	public static void static_SdkContactUs()
	{
	}
	
	public static void static_SdkBind()
	{
		if( Network.isConnected(s_AppContext))
		{
			NutsplayUtil.showLogin(s_Game);
		}
		else Utils.showMessage(handler, s_AppContext, "SdkBinding");
	}

	public static void static_OpenStore()
	{ ActivityTools.NoticeOpenStore(); }
	
	public static void static_DoSomething(final int tType, final String Param)
	{
		// types 0 and 1 are debounced to one call per 500 ms
		if((tType == 0) || (tType == 1))
		{
			// Calls at 1000 ms and 1400 ms: the second is dropped (400 ≤ 500); one at 1501 passes.
			// The timestamp is updated before the lock check, even if the lock then drops the
			// call.
			long _time = System.currentTimeMillis();
			if( _time - s_SomethingTime <= 500 )
			{
				System.out.println("Key Wait");
				return;
			}
			s_SomethingTime = _time;
		}
		
		// Held from here until the posted Runnable finishes; calls arriving meanwhile are dropped,
		// not queued, and the Runnable reads the stored type, not tType.
		if(s_SomethingLock){ System.out.println("Waiting for Something Lock !"); return; }
		s_SomethingLock = true;
		s_SomethingType = tType;
		s_SomethingParam = Param;
		s_Game.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				switch(s_SomethingType)
				{
				case 0:
					break;
				case 1:
					break;
				case 2:
					break;
				case 3:
					break;
				case 4:
					break;
				}
				s_SomethingLock = false;
			}
		});
	}

	public static byte[] static_GetSomething(int tType, String Param) 
	{
		// Every type returns null to native code.
		return null;
	}
	
	public static native String J2CGetStringByType(int id, String ex);
}
