/*
 * Fetches the game's item list from the product API as raw text. The game id comes from the shared
 * IGGSDK, and the IGG id and channel come from the caller, all as GET parameters. Transport errors
 * and non-200 answers both reach the listener as an error with a null string.
 */
package com.syvitia.sdk.service;

import com.ixsafen.IGGError;
import com.ixsafen.IGGSDK;
import com.ixsafen.IGGService;
import com.ixsafen.IGGURLHelper;

import java.util.HashMap;

import org.apache.http.HttpStatus;

/**
 * Loads the items the game sells from the pay server.
 */
public class IGGPaymentService extends IGGService {

    public interface PaymentItemsListener {
        void onPaymentItemsLoadFinished(IGGError error, String jsonString);
    }

    /** The JSON array of the game's items for this IGG id and channel. */
    public void loadItems(String iggId, String channel, final PaymentItemsListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("g_id", IGGSDK.sharedInstance().getGameId());
        params.put("iggid", iggId);
        params.put("channel", channel);
        getRequest(IGGURLHelper.getProductAPI(), params, new GeneralRequestListener() {
            @Override
            public void onGeneralRequestFinished(IGGError error, Integer statusCode, String responseString) {
                // A request that went through but did not return 200 is still a failure. For
                // example, no transport error with status 404 becomes a remote error here.
                if (error.isNone() && statusCode != HttpStatus.SC_OK)
                    error = IGGError.remoteError(null);
                // The body is passed on only when there is no error, so the listener gets either a
                // response string with a none error, or null with an error.
                listener.onPaymentItemsLoadFinished(error, error.isNone() ? responseString : null);
            }
        });
    }
}
