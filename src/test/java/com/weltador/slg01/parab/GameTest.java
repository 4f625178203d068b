/*
 * Robolectric tests that start the game activity and drive it through the static entry points the
 * native side calls, checking the results through platform shadows, started intents and log
 * messages grouped by tag. Each test calls Launch first, passing a billing service or null. Work
 * the code posts to the main thread runs only when a test idles the main looper, directly or
 * through Click or Until, and Until also waits for background threads such as the billing jobs and
 * the update download.
 */
package com.weltador.slg01.parab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.*;

import com.android.vending.billing.UnpaidBillingService;
import com.sun.net.httpserver.HttpServer;
import com.weltador.game.tools.*;
import com.weltador.googlebilling.util.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class GameTest
{
	ActivityController<MainGame> m_Controller;
	MainGame m_Game;
	ShadowActivity m_Host;

	void Launch(UnpaidBillingService billing)
	{
		// Every test starts the game here, with the billing service it binds or null.
		m_Controller = StartTest.Launch(billing, false);
		m_Game = m_Controller.get();
		m_Host = shadowOf(m_Game);
		// Forgets activities started while launching, so the checks see only those the test
		// triggers.
		m_Host.clearNextStartedActivities();
	}

	static String Logs(String tag)
	{
		// Each message ends in ";", e.g. "a" and "b" give "a;b;", so whole sequences can be
		// compared.
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg + ";").collect(Collectors.joining());
	}

	static void Until(BooleanSupplier done) throws Exception
	{
		// Up to 500 rounds of 10 ms, about five seconds, idling the main looper each round so
		// posted work runs; a condition still false then fails the test.
		for (int i = 0; i < 500 && !done.getAsBoolean(); ++i)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static void Click(int button)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idled so work the button posts runs before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	<T> T Service(String name) { return (T) m_Game.getSystemService(name); }

	int NextRequest() { return m_Host.getNextStartedActivityForResult().requestCode; }

	/**
	 * A null Intent is sent as RESULT_CANCELED, any other as RESULT_OK.
	 */
	void Result(int requestCode, Intent data) { m_Game.onActivityResult(requestCode, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data); }

	@Test
	public void setupRunsOnARefusedPermissionWithoutTheDeviceIdAndWithoutBillingNothingIsBought()
	{
		Launch(null);
		// With no billing service, setup logs its failure first and a purchase sends no buy
		// intent.
		assertTrue(Logs("MyGoogle").startsWith("Problem setting up in-app billing"));
		MainGame.static_SdkPayXM("2,abc");
		assertNull(m_Host.getLastIntentSenderRequest());
		assertTrue(Logs("PerforMad").contains("setConversionId conversionId;"));
		// The id is set after launch, yet the result stays empty because the permission is not
		// granted.
		shadowOf((TelephonyManager) Service(Context.TELEPHONY_SERVICE)).setDeviceId("3569");
		assertEquals("", ActivityTools.GetDeviceID());
	}

	@Test
	public void pauseResumeAndRegistrationAreTracked()
	{
		Launch(null);
		m_Controller.pause().resume();
		MainGame.static_SdkPayItemXM("0,12345");
		// Pause and resume are logged as onStop and onStart; item 0 with an id logs a register
		// event.
		assertTrue(Logs("PerforMad").endsWith("onStop;onStart;onEvent 12345,register;"));
	}

	@Test
	public void loginWindowResultLogsInWithATicketOnly()
	{
		Launch(null);
		// Neither an empty ticket nor a missing result logs in.
		Result(2131, new Intent().putExtra("ticket", ""));
		Result(2131, null);
		assertEquals("", new String(MainGame.static_SdkGetString()));
		Result(2131, new Intent().putExtra("ticket", "t1"));
		assertEquals("J2CLoginBack t1;", Logs("game"));
		// A real ticket is passed to the native side and kept as "t1|".
		assertEquals("t1|", new String(MainGame.static_SdkGetString()));
	}

	@Test
	public void flashScreenAndAutoLoginUseTheStoredTicket()
	{
		Launch(null);
		// Stored before the results that read them.
		m_Game.getSharedPreferences("nutsplay", 0).edit().putString("ticket", "t6").putString("account", "p6").apply();
		Result(2138, new Intent());
		// Without showLogin the stored ticket logs in; with it the game asks for a string and
		// opens the login window, request 2131.
		Result(2138, new Intent().putExtra("showLogin", "true"));
		assertEquals("J2CLoginBack t6;J2CGetStringByType 1919 ;", Logs("game"));
		assertEquals(2131, NextRequest());
		MainGame.static_AndroidInit();
		assertEquals("p6", ShadowToast.getTextOfLatestToast());
		// AndroidInit shows the stored account in a toast and logs in with the stored ticket.
		assertTrue(Logs("game").endsWith("1919 ;J2CLoginBack t6;"));
	}

	@Test
	public void loginLogoutAndBindShowTheLoginWindowOnlineOrTheSdkMessageOffline()
	{
		Launch(null);
		MainGame.static_AndroidInit(); // no stored login
		MainGame.static_SdkLogout();
		MainGame.static_SdkBind();
		MainGame.static_SdkLogin();
		// Each of the three opens the login window, so the request codes sum to 3 × 2131 whatever
		// their order.
		assertEquals(2131 * 3, NextRequest() + NextRequest() + NextRequest());
		MainGame.s_IsLoginWin = true;
		MainGame.static_SdkLogin();
		// Once the login window flag is set, login calls back at once with an empty ticket.
		assertEquals("J2CLoginBack ;", Logs("game"));

		// No active network makes the game act offline: no window opens and a message waits on the
		// handler.
		shadowOf((ConnectivityManager) Service(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainGame.static_SdkLogin();
		MainGame.static_SdkLogout();
		MainGame.static_SdkBind();
		assertNull(m_Host.getNextStartedActivityForResult());
		assertTrue(MainGame.handler.hasMessages(0)); // the SDK's message
	}

	@Test
	public void doSomethingIsDebouncedAndLocked() throws Exception
	{
		Launch(null);
		// Zero makes the first call fall outside the debounce window.
		MainGame.s_SomethingTime = 0;
		MainGame.static_DoSomething(0, "a");
		// Too soon after "a", so it is dropped.
		MainGame.static_DoSomething(1, "b");
		assertEquals("a", MainGame.s_SomethingParam);
		// Moves the last time 501 ms back, out of the window.
		MainGame.s_SomethingTime -= 501;
		Thread nativeSide = new Thread(() -> { MainGame.static_DoSomething(1, "c"); MainGame.static_DoSomething(2, "d"); });
		nativeSide.start();
		// From another thread "c" is taken and sets the lock, so "d" is dropped while the lock
		// holds.
		nativeSide.join();
		assertTrue(MainGame.s_SomethingLock);
		assertEquals("c", MainGame.s_SomethingParam);
		shadowOf(Looper.getMainLooper()).idle();
		// Idling the main looper runs the posted work, which releases the lock.
		assertFalse(MainGame.s_SomethingLock);
	}

	@Test
	public void backKeyAsksAndYesEndsTheGame()
	{
		Launch(null);
		// The back key is consumed and asks to exit.
		assertTrue(m_Game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		Click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(m_Game.isFinishing());
		m_Controller.destroy();
		// onDestroy drops the billing helper, unbinds one service connection and kills the
		// process.
		assertNull(MainGame.s_SdkGoogleTools.m_PayHelper);
		assertEquals(1, shadowOf(m_Game.getApplication()).getUnboundServiceConnections().size());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void versionDeleteInstallAndWifi() throws Exception
	{
		Launch(null);
		// Values from the test build's manifest.
		assertEquals("1.0|1", new String(MainGame.static_GetVersionName()) + "|" + new String(MainGame.static_GetVersionCode()));
		File dir = new File(m_Game.getFilesDir(), "res");
		new File(dir, "a").mkdirs();
		new File(dir, "a/b.png").createNewFile();
		// Deletes a directory holding a subdirectory and a file.
		MainGame.static_DeleteForAll(dir.getPath());
		assertFalse(dir.exists());
		MainGame.static_InstallApk("/sdcard", "g.apk");
		Intent install = m_Host.getNextStartedActivity();
		assertEquals("file:///sdcard/g.apk application/vnd.android.package-archive", install.getDataString() + " " + install.getType());
		// Switches the active network to Wi-Fi.
		shadowOf(((ConnectivityManager) Service(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()).setConnectionType(ConnectivityManager.TYPE_WIFI);
		assertTrue(MainGame.static_IsWifi());
	}

	@Test
	public void updateNoticeDownloadsAndInstalls() throws Exception
	{
		Launch(null);
		// Port 0 lets the system pick a free port; the server answers with two bytes.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/g.apk", exchange -> { exchange.sendResponseHeaders(200, 2); exchange.getResponseBody().write("PK".getBytes()); exchange.close(); });
		server.start();
		MainGame.static_ShowNoticeUpdate("Version 2", "http://127.0.0.1:" + server.getAddress().getPort() + "/g.apk", "new.apk");
		Click(DialogInterface.BUTTON_POSITIVE);
		// Waits for the download thread to start the installer.
		Until(() -> m_Host.peekNextStartedActivity() != null);
		File apk = new File(m_Game.getFilesDir(), "new.apk");
		assertEquals(apk.getPath(), m_Host.getNextStartedActivity().getData().getPath());
		// The file lands in the files directory, the write path in this test setup.
		assertEquals("PK", new String(Files.readAllBytes(apk.toPath())));
	}

	// Runs the service with its next start intent, as the system does
	List<ScheduledAlarm> RunService()
	{
		// startCommand with start id 1 runs the service's onStartCommand once.
		Robolectric.buildService(NotificationService.class, m_Host.getNextStartedService()).create().startCommand(0, 1);
		return shadowOf((AlarmManager) Service(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	@Test
	public void notificationsAreScheduledShownAndCancelled()
	{
		Launch(null);
		// Drops services started at launch so RunService takes the test's own starts.
		m_Host.clearStartedServices();
		long now = System.currentTimeMillis();
		for (int id = 1; id <= 3; ++id)
		{
			// Alarms for ids 1 to 3 at about 1, 2 and 3 minutes from now.
			MainGame.static_NotifyAdd(id, "", "n" + id, 60000 * id);
			RunService();
		}
		// Removing id 2 leaves two alarms.
		MainGame.static_NotifyRemove(2);
		List<ScheduledAlarm> alarms = RunService();
		assertEquals(2, alarms.size());
		// Id 1's alarm, within five seconds of one minute ahead.
		assertEquals(now + 60000, alarms.get(0).triggerAtTime, 5000);
		// Firing it starts the service with the show action, which RunService then handles.
		shadowOf((AlarmManager) Service(Context.ALARM_SERVICE)).fireAlarm(alarms.get(0));
		RunService();
		Notification shown = shadowOf((NotificationManager) Service(Context.NOTIFICATION_SERVICE)).getNotification(1);
		// The empty title comes out as "Game".
		assertEquals("Game:n1", shown.extras.getString(Notification.EXTRA_TITLE) + ":" + shown.extras.getString(Notification.EXTRA_TEXT));
		// -1 cancels every stored id, leaving no alarms.
		MainGame.static_NotifyRemove(-1);
		assertEquals(0, RunService().size());
	}

	@Test
	public void webPageStates()
	{
		Launch(null);
		MainGame.static_OpenUrl("https://localhost/n", "?a=1");
		assertEquals(ActivityTools.WEB_LOADING, MainGame.static_IsOpenWebDone());
		assertEquals("https://localhost/n?a=1", shadowOf(ActivityTools.s_WebView).getLastLoadedUrl());
		// Calls the page client directly, as no page really loads in the test.
		shadowOf(ActivityTools.s_WebView).getWebViewClient().onPageFinished(ActivityTools.s_WebView, "");
		assertEquals(ActivityTools.WEB_LOADED, MainGame.static_IsOpenWebDone());
		MainGame.static_CloseUrl();
		assertEquals(ActivityTools.WEB_CLOSED, MainGame.static_IsOpenWebDone());
		// Closing also hides the layout.
		assertEquals(View.GONE, ActivityTools.s_WebLayout.getVisibility());
	}

	@Test
	public void oldGameDialogOpensTheStoreOrExits()
	{
		Launch(null);
		MainGame.static_OpenStore();
		Click(DialogInterface.BUTTON_POSITIVE);
		// Yes opens the store page of the game's package; no finishes the game.
		assertEquals("market://details?id=com.weltador.slg01.parab", m_Host.getNextStartedActivity().getDataString());
		MainGame.static_OpenStore();
		Click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(m_Game.isFinishing());
	}

	@Test
	public void purchaseStartsTheBuyIntentAndItsResultIsVerified() throws Exception
	{
		Launch(new UnpaidBillingService(RuntimeEnvironment.getApplication()));
		// Setup and the first inventory query must finish before buying.
		Until(() -> Logs("MyGoogle").contains("Query inventory finished."));
		MainGame.static_SdkPayXM("2,abc");
		ShadowActivity.IntentSenderRequest request = m_Host.getLastIntentSenderRequest();
		// Purchases use request code 10003.
		assertEquals(10003, request.requestCode);
		request.send();
		Intent buy = m_Host.getNextStartedActivity();
		// Product 2 maps to the id ending in _3, with the payload after the comma.
		assertEquals("warship_arab_play_googleplay_3 abc", buy.getStringExtra("sku") + " " + buy.getStringExtra("developerPayload"));
		// A cancelled result reports -1005; the next purchase's signature does not verify and
		// reports -1003.
		Result(10003, null);
		MainGame.static_SdkPayXM("2,abc");
		Result(10003, new Intent().putExtra("INAPP_PURCHASE_DATA", "{}").putExtra("INAPP_DATA_SIGNATURE", "c2ln"));
		assertTrue(Logs("MyGoogle").matches("(?s).*Error purchasing.*response: -1005.*Error purchasing.*response: -1003.*"));
	}

	@Test
	public void restoredAndBoughtProductsAreConsumedAndOnlyTheSelectedOneIsSentAndTracked() throws Exception
	{
		List<String> consumed = new ArrayList<>();
		Launch(new UnpaidBillingService(RuntimeEnvironment.getApplication())
		{
			// paid, by the tests alone
			@Override public int consumePurchase(int api, String pkg, String token) { consumed.add(token); return 0; }
		});
		Until(() -> Logs("MyGoogle").contains("Query inventory finished."));
		Inventory inv = new Inventory();
		// A restored purchase of product _2 with its price, given straight to the inventory
		// listener.
		inv.addPurchase(new Purchase("{'productId':'warship_arab_play_googleplay_2','purchaseToken':'tok2'}", ""));
		inv.addSkuDetails(new SkuDetails("{'productId':'warship_arab_play_googleplay_2','price':'US$3.49'}"));
		MainGame.s_SdkGoogleTools.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, ""), inv);
		Until(() -> Logs("MyGoogle").contains("Consumption finished"));
		// Its price lands at index 1 of the price table.
		assertEquals("US$3.49", SdkGoogleTools.STR_GOOGLE_PRICE[1]);

		String json = "{'productId':'warship_arab_play_googleplay_3','purchaseToken':'tok3','developerPayload':'abc'}";
		// Only one of the three selector values lets the purchase through, so tok3 is consumed and
		// paid back once.
		for (int selector : new int[] { -1, 3, 2 })
		{
			SdkGoogleTools.s_PaySelector = selector;
			MainGame.s_SdkGoogleTools.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, ""), new Purchase(json, "sig"));
		}
		Until(() -> Logs("game").length() > 0);
		assertEquals(Arrays.asList("tok2", "tok3"), consumed);
		// The pay-back carries payload, signature and JSON, joined by |.
		assertEquals("J2CPayBack abc|sig|" + json + ";", Logs("game"));
		// The tracked payment uses the product's price.
		assertTrue(Logs("PerforMad").endsWith("onEvent Player,$7.99,PaymentCost;"));
		List<Runnable> queued = new ArrayList<>();
		// queueEvent is overridden to collect the work the game queues instead of running it on a
		// GL thread.
		new org.cocos2dx.lib.Cocos2dxGLSurfaceView(m_Game) { @Override public void queueEvent(Runnable r) { queued.add(r); } };
		MainGame.J2CPayBackJava("1");
		MainGame.J2CPayBackJava("2");
		queued.forEach(Runnable::run);
		// Queued pay-backs run in the order they were sent.
		assertTrue(Logs("game").endsWith("J2CPayBack 1;J2CPayBack 2;"));
	}
}
