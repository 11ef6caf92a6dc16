package com.syvitia.sdk.payment;

import com.google.payment.Purchase;
import com.ixsafen.IGGError;
import com.ixsafen.IGGService;
import com.ixsafen.IGGURLHelper;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Hands a Google Play purchase to the IGG payment gateway, which delivers the order.
 */
public class IGGPaymentGateway extends IGGService {

    public interface SubmittalFinishedListener {
        /**
         * @param success the gateway answered
         * @param accepted the gateway took the order (an order it took before is not taken again)
         */
        void onIGGPurchaseSubmittalFinished(boolean success, boolean accepted, Purchase purchase);
    }

    public void submit(final Purchase purchase, String gameId, String iggId, final SubmittalFinishedListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("g_id", gameId);
        params.put("iggid", iggId);
        params.put("data", purchase.getOriginalJson());
        params.put("signature", purchase.getSignature());
        CGIRequest(IGGURLHelper.getCGIURL("/api/gateway.php"), params, new CGIRequestListener() {
            @Override
            public void onCGIRequestFinished(IGGError error, JSONObject result, String responseString) {
                if (error.isOccurred() || result == null)
                    listener.onIGGPurchaseSubmittalFinished(false, false, purchase);
                else
                    listener.onIGGPurchaseSubmittalFinished(true, result.optString("accepted").equals("1"), purchase);
            }
        });
    }
}
