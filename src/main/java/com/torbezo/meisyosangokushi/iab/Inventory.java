/*
 * Keyed by SKU: adding a second purchase of a SKU replaces the first and keeps its place in the
 * order, and getAllOwnedSkus returns a copy of the keys.
 */
package com.torbezo.meisyosangokushi.iab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases by SKU, in the order they were added.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<>(mPurchaseMap.keySet());
    }

    public void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }
}
