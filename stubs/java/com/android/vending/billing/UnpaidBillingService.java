// Stand-in for Google Play's billing service (not rebuilt); it answers unpaid: billing supported, nothing owned,
// no product details of its own, a buy intent for Play's purchase screen (answered by the host), nothing to consume.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub
{
	final Context m_Context;

	public UnpaidBillingService(Context context) { m_Context = context; }

	public int isBillingSupported(int apiVersion, String packageName, String type) { return 0; }

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		Bundle b = new Bundle();
		b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
		return b;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle b = new Bundle();
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_Context, 0, buy, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle b = new Bundle();
		for (String list : new String[] { "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST" })
		{
			b.putStringArrayList(list, new ArrayList<String>());
		}
		return b;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) { return 8; } // item not owned
}
