/*
 * Holds the verified purchases that queryInventoryAsync collects, keyed by sku in a LinkedHashMap.
 * A later purchase of the same sku replaces the earlier one but keeps its place, and
 * getAllOwnedSkus lists one item type's skus in that order.
 */
package com.yd.playbilling.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items that the user owns on Google Play, by sku.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<String>();
        for (Purchase p : mPurchaseMap.values()) {
            if (p.getItemType().equals(itemType)) result.add(p.getSku());
        }
        return result;
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
