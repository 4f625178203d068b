/*
 * Binds the store's in-app billing service and runs inventory queries, purchases and consumes over
 * it, checking each purchase's RSA signature against the key given at construction. startSetup
 * must run first: m_Service is null until the binding connects, and m_SetupDone is true only when
 * the service reports API 3 billing support. m_AsyncOperation holds the name of the one running
 * operation; StartAsync claims it and throws if it is taken, and it is freed when a job's result
 * reaches the main thread, when a purchase cannot start, or when handleActivityResult takes the
 * purchase result. The host activity must pass its onActivityResult calls to handleActivityResult
 * for a purchase to finish.
 */
package com.weltador.googlebilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

// Google Play in-app billing v3 over the billing service's binder. One asynchronous operation runs at a time.
public class IabHelper
{
	/**
	 * Codes 0 and 3 come from the billing service; the negative ones are set by this class.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	/**
	 * Item type sent with every call, and the Bundle and Intent key of each response code.
	 */
	static final String INAPP = "inapp", RESPONSE_CODE = "RESPONSE_CODE";

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	public static class IabAsyncInProgressException extends Exception
	{
		public IabAsyncInProgressException(String message) { super(message); }
	}

	Context m_Context;
	String m_PublicKey;
	/**
	 * Bound to the main looper so every Done runs on the UI thread, whatever thread started the
	 * job.
	 */
	Handler m_Handler = new Handler(Looper.getMainLooper());
	IInAppBillingService m_Service = null;
	ServiceConnection m_Connection = null;
	boolean m_SetupDone = false;
	/**
	 * Name of the running operation, or null when none runs.
	 */
	String m_AsyncOperation = null;
	/**
	 * Request code of the purchase awaiting its result; -1 when none awaits.
	 */
	int m_RequestCode = -1;
	OnIabPurchaseFinishedListener m_PurchaseListener = null;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		// The application context keeps the binding from holding an activity; unbindService in
		// dispose uses the same context.
		m_Context = ctx.getApplicationContext();
		m_PublicKey = base64PublicKey;
	}

	public boolean isSetupDone() { return m_SetupDone; }

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		m_Connection = new ServiceConnection()
		{
			// With m_Service null, a finishing job frees its operation but skips its listener.
			public void onServiceDisconnected(ComponentName name) { m_Service = null; }

			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				m_Service = IInAppBillingService.Stub.asInterface(binder);
				// Stays 3 if the binder yields no interface.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					// 3 is the billing API version, passed on every call.
					if (m_Service != null) response = m_Service.isBillingSupported(3, m_Context.getPackageName(), INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				m_SetupDone = response == BILLING_RESPONSE_RESULT_OK;
				listener.onIabSetupFinished(new IabResult(response, "Billing v3 setup"));
			}
		};
		// setPackage makes the intent explicit, which bindService requires from Android 5.0 on.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		m_Context.bindService(intent, m_Connection, Context.BIND_AUTO_CREATE);
	}

	public void dispose() throws IabAsyncInProgressException
	{
		// Refuses while an operation runs; unbinds only once startSetup has set a connection.
		if (m_AsyncOperation != null) throw new IabAsyncInProgressException(m_AsyncOperation);
		if (m_Connection != null) m_Context.unbindService(m_Connection);
		m_Service = null;
	}

	void StartAsync(String operation) throws IabAsyncInProgressException
	{
		if (m_AsyncOperation != null) throw new IabAsyncInProgressException(m_AsyncOperation);
		m_AsyncOperation = operation;
	}

	// Work runs off the UI thread, then Done on it, unless the helper was disposed meanwhile.
	abstract class AsyncJob implements Runnable
	{
		IabResult m_Result = null;

		abstract IabResult Work() throws Exception;
		abstract void Done(IabResult result);

		public void run()
		{
			// run is entered twice: first on the worker with no result, where Work runs and the
			// job posts itself to the main handler, then on the main thread, where the result is
			// delivered.
			if (m_Result == null)
			{
				try {
					m_Result = Work();
				} catch (Exception e) {
					// Any exception, such as a RemoteException or a null Bundle, becomes a -1001
					// result.
					m_Result = new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString());
				}
				m_Handler.post(this);
				return;
			}
			// The slot is freed before Done so the listener may start another operation.
			m_AsyncOperation = null;
			if (m_Service != null) Done(m_Result);
		}
	}

	void RunAsync(String operation, AsyncJob job) throws IabAsyncInProgressException
	{
		StartAsync(operation);
		// One new thread per operation.
		new Thread(job).start();
	}

	// Owned in-app purchases whose signatures verify, with their details
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
	{
		// Filled on the worker and handed to the listener on the main thread, even when the query
		// fails.
		final Inventory inv = new Inventory();
		final String pkg = m_Context.getPackageName();
		RunAsync("queryInventory", new AsyncJob()
		{
			IabResult Work() throws Exception
			{
				// null is the continuation token of a first request.
				Bundle owned = m_Service.getPurchases(3, pkg, INAPP, null);
				int response = owned.getInt(RESPONSE_CODE);
				if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error querying owned items");
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// Both lists are matched by index; an entry whose signature does not verify is
				// left out of the inventory.
				for (int i = 0; i < data.size(); ++i)
				{
					if (Verify(data.get(i), signatures.get(i))) inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
				}
				ArrayList<String> skus = inv.getAllOwnedSkus();
				// With no verified purchase the details call is skipped and an empty inventory is
				// reported as success.
				if (skus.isEmpty()) return new IabResult(BILLING_RESPONSE_RESULT_OK, "Nothing owned");
				Bundle query = new Bundle();
				query.putStringArrayList("ITEM_ID_LIST", skus);
				Bundle details = m_Service.getSkuDetails(3, pkg, INAPP, query);
				response = details.getInt(RESPONSE_CODE);
				if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error querying prices");
				for (String json : details.getStringArrayList("DETAILS_LIST")) inv.addSkuDetails(new SkuDetails(json));
				return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed");
			}

			void Done(IabResult result) { listener.onQueryInventoryFinished(result, inv); }
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload)
			throws IabAsyncInProgressException
	{
		// Claims the slot first, so a second purchase or query while this one waits throws.
		StartAsync("launchPurchaseFlow");
		m_RequestCode = requestCode;
		m_PurchaseListener = listener;
		int response;
		try {
			Bundle buy = m_Service.getBuyIntent(3, m_Context.getPackageName(), sku, INAPP, payload);
			response = buy.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK)
			{
				// The slot and m_RequestCode stay set until handleActivityResult sees this request
				// code.
				act.startIntentSenderForResult(((PendingIntent) buy.getParcelable("BUY_INTENT")).getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			// Any exception, such as a missing Bundle or a failed send, is reported as -1004.
			response = IABHELPER_SEND_INTENT_FAILED;
		}
		// On failure the state is reset at once, and the listener hears of it synchronously with
		// no purchase.
		m_AsyncOperation = null;
		m_RequestCode = -1;
		listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Other request codes belong to the caller and are left untouched.
		if (requestCode != m_RequestCode) return false;
		m_RequestCode = -1;
		m_AsyncOperation = null;
		// Not RESULT_OK gives -1005, no data gives -1002, otherwise the service's code with 0 when
		// absent; e.g. a cancelled flow with null data reports -1005.
		int response = resultCode != Activity.RESULT_OK ? IABHELPER_USER_CANCELLED
				: data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		Purchase purchase = null;
		if (response == BILLING_RESPONSE_RESULT_OK)
		{
			String json = data.getStringExtra("INAPP_PURCHASE_DATA"), signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				// Parsed before checking, so a purchase that fails verification still reaches the
				// listener, while malformed JSON gives -1002; e.g. data "{}" parses, fails the
				// signature check and reports -1003.
				purchase = new Purchase(json, signature);
				if (!Verify(json, signature)) response = IABHELPER_VERIFICATION_FAILED;
			} catch (Exception e) {
				response = IABHELPER_BAD_RESPONSE;
			}
		}
		// The listener given to the last launchPurchaseFlow.
		m_PurchaseListener.onIabPurchaseFinished(new IabResult(response, "Purchase"), purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException
	{
		RunAsync("consume", new AsyncJob()
		{
			IabResult Work() throws Exception
			{
				// The service's return value is the response code and is used as is.
				return new IabResult(m_Service.consumePurchase(3, m_Context.getPackageName(), purchase.getToken()), "Consume " + purchase.getSku());
			}

			void Done(IabResult result) { listener.onConsumeFinished(purchase, result); }
		});
	}

	boolean Verify(String data, String signature)
	{
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is Base64 of an X.509-encoded RSA public key; the signature covers the
			// JSON's bytes in the default charset, and any failure, such as a bad key, is logged
			// and counts as not verified.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_PublicKey, Base64.DEFAULT))));
			sig.update(data.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e("IabHelper", "Signature verification failed: " + e);
			return false;
		}
	}
}
