// Stand-in for the Google Play in-app billing helper (com.google.payment.IabHelper): billing is
// not rebuilt here. Setup succeeds; the store keeps the purchases not yet consumed, and a query
// fails when one's signature does not verify with this helper's key; a purchase
// flow answers unpaid (the user did not pay) unless a test's own call to setPaying(true) makes
// the user pay. Answers come on the main thread, as the real helper's do.
package com.google.payment;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);

        void onIabServiceUnavailable();
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** The store's purchases not yet consumed. */
    private static final List<Purchase> owned = new ArrayList<Purchase>();
    private static boolean paying;

    private final Context context;
    private final String publicKey;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean asyncInProgress;

    public IabHelper(Context context, String publicKey) {
        this.context = context;
        this.publicKey = publicKey;
    }

    /** Only a test sets this: whether the user pays in the next purchase flows. */
    public static void setPaying(boolean pays) {
        paying = pays;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        main.post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public void dispose() {
    }

    public boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        asyncInProgress = true;
        main.post(() -> {
            asyncInProgress = false;
            synchronized (owned) {
                for (Purchase purchase : owned)
                    if (!purchase.getSignature().equals(sign(purchase.getOriginalJson()))) {
                        listener.onQueryInventoryFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), null);
                        return;
                    }
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory(owned));
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener,
            final String payload) throws Exception {
        asyncInProgress = true;
        final Purchase purchase;
        if (paying) {
            String json = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", context.getPackageName())
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("developerPayload", payload).toString();
            purchase = new Purchase(json, sign(json));
            synchronized (owned) {
                owned.add(purchase);
            }
        } else {
            purchase = null;
        }
        main.post(() -> {
            asyncInProgress = false;
            if (purchase != null)
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            else
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        });
    }

    /** The store's signature of a purchase, as this app's key verifies it. */
    private String sign(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((publicKey + json).getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        asyncInProgress = true;
        main.post(() -> {
            asyncInProgress = false;
            synchronized (owned) {
                owned.remove(purchase);
            }
            listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
        });
    }
}
