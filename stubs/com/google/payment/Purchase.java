// Stand-in for the in-app billing helper's Purchase (com.google.payment): one order of a product,
// as JSON with the store's signature over it.
package com.google.payment;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String sku;
    private final String originalJson;
    private final String signature;

    Purchase(String originalJson, String signature) throws JSONException {
        this.sku = new JSONObject(originalJson).getString("productId");
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
