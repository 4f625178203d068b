/*
 * Reads productId and price from store details JSON; a missing field reads as an empty string.
 */
package com.weltador.googlebilling.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
	String m_Sku, m_Price;

	public SkuDetails(String jsonSkuDetails) throws JSONException
	{
		JSONObject o = new JSONObject(jsonSkuDetails);
		m_Sku = o.optString("productId");
		m_Price = o.optString("price");
	}

	public String getSku() { return m_Sku; }
	public String getPrice() { return m_Price; }
}
