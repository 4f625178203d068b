/*
 * Launches MainGame under Robolectric, with the host's packages, services and permissions set up
 * before startup, and checks what the launch leaves behind. Launch resets static fields, binds the
 * billing stub to Play's billing intent, makes the advertising-id service unbindable, builds the
 * activity, and then answers the phone-state permission request. The launch test checks the window
 * flags, the GL view, the permission asked for, the writable path and the logged key hash.
 */
package com.weltador.slg01.parab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.*;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.WindowManager.LayoutParams;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidBillingService;
import com.weltador.game.tools.ActivityTools;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

// The host's part: billing (if any) answers Play's bind intent, Play services are absent, MainGame is launched and
// its permission request answered.
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	public static ActivityController<MainGame> Launch(IInAppBillingService billing, boolean grant)
	{
		// Statics are reset first because they outlive a single activity instance.
		ShadowLog.stream = System.out;
		MainGame.s_IsLoginWin = false;
		MainGame.s_GameSDKUID = "";
		SdkGoogleTools.s_PaySelector = -1;
		ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
		if (billing != null)
		{
			Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
			// A bind for this intent receives the stub's own binder, so a local asInterface cast
			// on it succeeds.
			host.setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), billing.asBinder());
		}
		// Binding to this action fails, so the code finds Play services' advertising-id service
		// absent.
		host.declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		// setup() drives the activity through create, start, resume and visible.
		ActivityController<MainGame> controller = Robolectric.buildActivity(MainGame.class).setup();
		// The grant is made on the host before the callback runs, and the callback itself gets
		// null name and result arrays.
		if (grant) host.grantPermissions(Manifest.permission.READ_PHONE_STATE);
		controller.get().onRequestPermissionsResult(MainGame.REQUEST_READ_PHONE_STATE, null, null);
		// Runs the tasks posted to the main looper during startup and the permission callback.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void launch()
	{
		Context app = RuntimeEnvironment.getApplication();
		// Gives the package one known signature, so the logged key hash is fixed.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature("01") };
		MainGame game = Launch(new UnpaidBillingService(app), true).get();
		int flags = LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_KEEP_SCREEN_ON;
		// Masking with both flags ignores any other window flags that are set.
		assertEquals(flags, game.getWindow().getAttributes().flags & flags);
		assertTrue(Cocos2dxGLSurfaceView.getInstance().isShown());
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(game.getFilesDir().getPath(), ActivityTools.s_WritePath);
		assertEquals("KeyHash: v4tFMNjSRt10rFOhNHG7oXlB3/c=", ShadowLog.getLogsForTag("ActivityTools").get(0).msg);
	}
}
