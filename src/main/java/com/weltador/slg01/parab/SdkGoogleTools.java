/*
 * Drives Google Play in-app purchases of ten consumable products through IabHelper and hands each
 * completed purchase to the game. init creates the helper and starts asynchronous setup. On
 * success, the inventory query refreshes prices and consumes owned products. PayItem launches a
 * purchase flow, and its result returns through handleResult, which the hosting activity must call
 * with its activity results. A matching purchase is consumed, and a successful consume calls
 * SendPurchaseToServer. The static s_PaySelector links a launched purchase to these callbacks;
 * destroyGoogle nulls the helper so later callbacks stop early.
 */
package com.weltador.slg01.parab;

import android.content.Intent;
import android.util.Log;

import cn.performad.trackingcode.android.PerforMadTrackingCode;

import com.appsflyer.AppsFlyerLib;
import com.weltador.googlebilling.util.IabHelper;
import com.weltador.googlebilling.util.IabResult;
import com.weltador.googlebilling.util.Inventory;
import com.weltador.googlebilling.util.Purchase;
import com.weltador.googlebilling.util.SkuDetails;

import java.util.HashMap;
import java.util.Map;

public class SdkGoogleTools 
{
	public static final String TAG = "MyGoogle";
	
	/**
	 * Null before init and after destroyGoogle; every listener and public method checks it before
	 * use.
	 */
	IabHelper m_PayHelper = null;
	
	// Google Play 应用公钥
	public static final String STR_GOOGLE_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
	
	// Google应用的价格
	public static String[] STR_GOOGLE_PRICE = {
		"0.99",
		"2.99",
		"7.99",
		"14.99",
		"49.99",
		"99.99",
		"5.99",
		"0.99",
		"2.99",
		"4.99"
	};
	// Google应用的商品名称
	public static final String[] STR_PAYNAMES = {
		"warship_arab_play_googleplay_1",
		"warship_arab_play_googleplay_2",
		"warship_arab_play_googleplay_3",
		"warship_arab_play_googleplay_4",
		"warship_arab_play_googleplay_5",
		"warship_arab_play_googleplay_6",
		"warship_arab_play_googleplay_7",
		"warship_arab_play_googleplay_8",
		"warship_arab_play_googleplay_9",
		"warship_arab_play_googleplay_10",
	};
	
	/**
	 * Index into STR_PAYNAMES and STR_GOOGLE_PRICE of the product being bought, -1 meaning none;
	 * PayItem sets it and nothing in this class sets it back to -1.
	 */
	public static int s_PaySelector = -1;
	
	/**
	 * Setup finishes asynchronously, so PayItem issued right after this call finds isSetupDone
	 * false and does nothing.
	 */
	public void init()
	{
		// 创建 IabHelper 对象
		m_PayHelper = new IabHelper(MainGame.s_Game, STR_GOOGLE_KEY);
		
		if (m_PayHelper != null)
		{
			m_PayHelper.startSetup(mSetupListener);
		}
	}
	
	IabHelper.OnIabSetupFinishedListener mSetupListener = new IabHelper.OnIabSetupFinishedListener() 
	{
		public void onIabSetupFinished(IabResult result) 
	    {
			if (!result.isSuccess()) 
	        {
				// Oh noes, there was a problem.
	            Log.d(TAG, "Problem setting up in-app billing: " + result);
	            return;
	        }
			
	        // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
	        Log.d(TAG, "Setup finished.");
	        
	        if (m_PayHelper != null)
	        {
	        	try {
					// Throws IabAsyncInProgressException if another asynchronous helper operation
					// is still running; the exception is only printed.
					m_PayHelper.queryInventoryAsync(mGotInventoryListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					System.out.println("onIabSetupFinished Error:");
					e.printStackTrace();
				}
	        }
	    }
	};
	
	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {
            Log.d(TAG, "Query inventory finished.");
            
            // Have we been disposed of in the meantime? If so, quit.
            if (m_PayHelper == null) return;
            
            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }
            
            // The price and name arrays are parallel by index, so index 2 pairs
            // warship_arab_play_googleplay_3 with "7.99".
            for (int i=0; i<STR_PAYNAMES.length; ++i)
            {
            	// Do we have the name
	            if (inventory.hasPurchase(STR_PAYNAMES[i])) {
	            	SkuDetails skuDetails = inventory.getSkuDetails(STR_PAYNAMES[i]);
	            	
	            	// Modify the price
	            	if (skuDetails != null)
	            	{
	            		// A price is replaced only for products already owned; unowned products
	            		// keep their built-in value.
	            		STR_GOOGLE_PRICE[i] = skuDetails.getPrice();
	            	}
	            	
	            	Purchase pur = inventory.getPurchase(STR_PAYNAMES[i]);
	            	try {
						// Several owned products mean back-to-back consumeAsync calls; any that
						// raise IabAsyncInProgressException are printed and the loop moves on.
						// Because s_PaySelector is usually -1 at startup, these restored
						// consumptions reach SendPurchaseToServer only when the selector already
						// names the same product.
						m_PayHelper.consumeAsync(pur, mConsumeFinishedListener);
						Log.d(TAG, "Restore:" + STR_PAYNAMES[i]);
					} catch (IabHelper.IabAsyncInProgressException e) {
						System.out.println("onQueryInventoryFinished Error:");
						e.printStackTrace();
					}
	            }
            }
            
            Log.d(TAG, "Setup In successful. Querying inventory.");
        }
    };
    
    // 去购买
    public void PayItem(String tStr)
    {
    	if (m_PayHelper == null)
    	{
    		Log.d(TAG, "PayHelper NULL");
    		return ;
    	}
    	
    	// Expects "index,payload"; for example "2,abc" buys warship_arab_play_googleplay_3 with
    	// request code 10003 and payload "abc". A missing comma, non-numeric index or index
    	// outside 0..9 throws.
    	String[] StrSp = tStr.split(",");
    	
    	int tIndex = Integer.parseInt(StrSp[0]);
    	
    	if (m_PayHelper.isSetupDone())
    	{
    		// Set before launching so the purchase and consume callbacks can match the returned
    		// SKU against the chosen product.
    		s_PaySelector = tIndex;
    		
    		//此处传入的字串在下面的回调函数里有用到
            try {
				// The payload string comes back as the purchase's developer payload, which
				// SendPurchaseToServer puts first in the string it passes to MainGame.
				m_PayHelper.launchPurchaseFlow(MainGame.s_Game, 
						  STR_PAYNAMES[tIndex], 
						  10001 + tIndex, 
						  mPurchaseFinishedListener, 
						  StrSp[1]);
			} catch (IabHelper.IabAsyncInProgressException e) {
				System.out.println("PayItem Error:");
				e.printStackTrace();
			}
    	}
    }
    
    // 支付返回
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
           Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

           if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                return ;
           }      
           
           if (m_PayHelper == null)
           {
        	   Log.d(TAG, "PurchaseFinish null");
        	   return ;
           }
           
           if (s_PaySelector == -1)
           {
        	   Log.d(TAG, "We Not Pay Any Thing");
        	   return ;
           }
           
           // A purchase for any other SKU is neither consumed nor reported.
           if (purchase.getSku().equals(STR_PAYNAMES[s_PaySelector]))
           {
	           try {
					m_PayHelper.consumeAsync(purchase, mConsumeFinishedListener);
					Log.d(TAG, "PayWin: " + purchase.getOriginalJson());
				} catch (IabHelper.IabAsyncInProgressException e) {
					System.out.println("OnIabPurchaseFinishedListener Error:");
					e.printStackTrace();
				}
           }
       }
   };
   
   IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
   {
       public void onConsumeFinished(Purchase purchase, IabResult result) 
       {
           Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

           // On a failed consume the result is only logged, and the game is not told.
           if (result.isSuccess()) 
           {
        	   if (s_PaySelector == -1)
               {
            	   Log.d(TAG, "We Not Pay Any Thing");
            	   return ;
               }
        	   
        	   if (purchase.getSku().equals(STR_PAYNAMES[s_PaySelector]))
               {
        		   // Only this path grants the purchase to the game.
        		   SendPurchaseToServer(purchase, s_PaySelector);
               }
           }
           else {
               Log.d(TAG, "Error while consuming: " + result);
           }
       }
   };
   
   public void destroyGoogle()
   {
	   if (m_PayHelper != null)
	   {
		   try {
			    m_PayHelper.dispose();
			} catch (IabHelper.IabAsyncInProgressException e) {
				System.out.println("destroyGoogle Error:");
				e.printStackTrace();
			}
	   }
	   
	   m_PayHelper = null;
   }
   
   public void SendPurchaseToServer(Purchase purchase, int tSelector)
   {
	   // Builds "payload|signature|originalJson" from the purchase's fields.
	   String strPurchase = new StringBuilder().append(purchase.getDeveloperPayload()).append("|")
			                       .append(purchase.getSignature()).append("|")
			                       .append(purchase.getOriginalJson()).toString();
	 
	   MainGame.J2CPayBackJava(strPurchase);
	   
	   // Guards the price lookup so an out-of-range selector skips tracking while the purchase is
	   // still passed to MainGame.
	   if (tSelector < STR_GOOGLE_PRICE.length && tSelector >= 0)
	   {
		   // With the default price at index 0 the label is "$0.99"; a refreshed store price is
		   // prefixed with "$" the same way.
		   PerforMadTrackingCode.onEvent(MainGame.s_Game, "Player", "$" + STR_GOOGLE_PRICE[tSelector], "PaymentCost");
		   Map<String, Object> eventValue = new HashMap<String, Object>();
		   eventValue.put("af_price", STR_GOOGLE_PRICE[tSelector]);
		   AppsFlyerLib.getInstance().trackEvent(MainGame.s_AppContext, "af_purchase", eventValue);
	   }
   }
   
   /**
    * Returns false when the helper is gone; otherwise returns whatever the helper's
    * handleActivityResult reports.
    */
   public boolean handleResult(int requestCode, int resultCode, Intent data)
   {
		if (m_PayHelper == null)
		{
			Log.d(TAG, "HandleResult Helper Null !");
			return false;
		}
		
		// Pass on the activity result to the helper for handling
		return m_PayHelper.handleActivityResult(requestCode, resultCode, data);
   }
}
