package com.syvitia.sdk.payment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The developer payload of a purchase: the game, the IGG id and the product.
 */
public class IGGPaymentPayload {

    private final String gameId;
    private final String iggId;
    private final String productId;

    public IGGPaymentPayload(String gameId, String iggId, String productId) {
        this.gameId = gameId;
        this.iggId = iggId;
        this.productId = productId;
    }

    public String serialize() throws JSONException {
        return new JSONObject().put("g_id", gameId).put("iggid", iggId).put("product_id", productId).toString();
    }
}
