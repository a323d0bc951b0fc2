// Stands in for an in-app purchase record: its JSON as the store signed it, its item type and signature.
package com.android.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final long purchaseTime;
    private final String developerPayload;

    // Arguments in PreferenceStorage's order: JSON first, then item type.
    public Purchase(String jsonPurchaseInfo, String itemType, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.itemType = itemType;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        developerPayload = o.optString("developerPayload");
    }

    public String getItemType() {
        return itemType;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
