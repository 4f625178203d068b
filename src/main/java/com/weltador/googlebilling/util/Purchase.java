/*
 * Parses one purchase's JSON into its product id, token and developer payload, keeping the raw
 * JSON and the signature as given. Missing fields read as empty strings; text that is not a JSON
 * object throws JSONException.
 */
package com.weltador.googlebilling.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	String m_Sku, m_Token, m_DeveloperPayload, m_OriginalJson, m_Signature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		m_Sku = o.optString("productId");
		m_Token = o.optString("purchaseToken");
		m_DeveloperPayload = o.optString("developerPayload");
		m_OriginalJson = jsonPurchaseInfo;
		m_Signature = signature;
	}

	public String getSku() { return m_Sku; }
	public String getToken() { return m_Token; }
	public String getDeveloperPayload() { return m_DeveloperPayload; }
	public String getOriginalJson() { return m_OriginalJson; }
	public String getSignature() { return m_Signature; }
}
