/*
 * Two maps keyed by product id hold the owned purchases and their store details; adding an entry
 * whose id is already present replaces the old one.
 */
package com.weltador.googlebilling.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Inventory
{
	Map<String, SkuDetails> m_SkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> m_PurchaseMap = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) { return m_PurchaseMap.containsKey(sku); }
	public Purchase getPurchase(String sku) { return m_PurchaseMap.get(sku); }
	public SkuDetails getSkuDetails(String sku) { return m_SkuMap.get(sku); }
	public void addPurchase(Purchase p) { m_PurchaseMap.put(p.getSku(), p); }
	public void addSkuDetails(SkuDetails d) { m_SkuMap.put(d.getSku(), d); }
	/**
	 * A new list of the owned ids, in no set order.
	 */
	ArrayList<String> getAllOwnedSkus() { return new ArrayList<String>(m_PurchaseMap.keySet()); }
}
