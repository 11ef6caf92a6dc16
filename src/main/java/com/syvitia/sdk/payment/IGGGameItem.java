/*
 * Holds one sellable item read from a pay-server JSON object; createFromJSON is the only way to
 * build one, and the three values are fixed once it is built.
 */
package com.syvitia.sdk.payment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item the game sells, as the pay server lists it.
 */
public class IGGGameItem {

    private final String productId;
    private final String title;
    private final String price;

    private IGGGameItem(String productId, String title, String price) {
        this.productId = productId;
        this.title = title;
        this.price = price;
    }

    /**
     * Reads "product_id", "title" and "price" with getString, so a JSON object that lacks any of
     * the three throws JSONException and gives no item.
     */
    public static IGGGameItem createFromJSON(JSONObject item) throws JSONException {
        return new IGGGameItem(item.getString("product_id"), item.getString("title"), item.getString("price"));
    }

    /** The id that IGGPayment.pay takes. */
    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
