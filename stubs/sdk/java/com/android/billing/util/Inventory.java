// Stands in for the in-app billing inventory: listings of the products asked for; nothing is ever bought.
package com.android.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        // The stand-in store takes no payment, so it owns no purchase.
        return null;
    }
}
