package com.syvitia.sdk.payment;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.payment.IabHelper;
import com.google.payment.IabResult;
import com.google.payment.Inventory;
import com.google.payment.Purchase;
import com.ixsafen.IGGError;
import com.ixsafen.IGGSDK;
import com.syvitia.sdk.service.IGGPaymentService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An IGGPayment object helps in operating Google Play SDK.
 * <P>
 * With this object, you can load items from IGG server and initiate payment to
 * purchase items through Google Play.
 */
public class IGGPayment implements IabHelper.QueryInventoryFinishedListener, IabHelper.OnConsumeFinishedListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnIabSetupFinishedListener, IGGPaymentGateway.SubmittalFinishedListener {
	
	/** tag for this object used in debug logs. */
	static final String TAG = "IGGPayment";
	/**
	 * Message codes for IABHandler. PURCHASE_QUEST_CODE is the request code passed to
	 * launchPurchaseFlow.
	 */
	static final int PURCHASE_DONE_UPDATE_UI = 53716;
	static final int PURCHASE_START_CONSUME = 53715;
	static final int SHOW_MSG_TOAST = 53717;
	static final int SHOW_WAITING_BOX = 53718;
	static final int START_POST_THREAD = 53719;
	static final int SHOW_DILIVER_GOOGS_WAITING = 53710;
	public static final int PURCHASE_QUEST_CODE = 53714;

	public static enum IGGPurchaseFailureType{
		IAB_SETUP,
		IAB_PURCHASE,
		IGG_GATEWAY
	}
	
	/**
	 * isLocked keeps only one purchase in setup, purchase, submit or consume at a time. A failure
	 * clears it, and so does the end of the consume chain.
	 */
	private IabHelper helper = null;
	private boolean isAvailable = false;
	private List<Purchase> ownedPurchase = null;
	
	private IGGPurchaseListener purchaseListener;
	private IABHandler hander = null;
	private Activity activity = null;
	private boolean isLocked = false;
	private String gameId;
	private String iggId;
	
	/**
	 * An IGGPurchaseListener interface defines a purchase listener for your
	 * callback to receive results from making a purchase.
	 */
	public static interface IGGPurchaseListener{
		
		/**
		 * This method is called to notify you the result of preparing for a purchase.
		 *
		 * @param success <code>true</code> indicates the operation was successful and
		 * transactions can be initiate; otherwise, false.
		 * @param pMessage The message describes the reason if it failed.
		 */
		public void onIGGPurchasePreparingFinished(boolean success,String pMessage);
		public void onIGGPurchaseStartingFinished(boolean success);

		/**
		 * This method is called to notify you the result of a purchase was success
		 * completely.
		 * 
		 * @param purchase The object that describes about the purchase.
		 */
		public void onIGGPurchaseFinished(
				Purchase purchase);

		/**
		 * This method is called to notify you the result of a purchase was failed.
		 *
		 * @param type The type that describes from which is raised.
		 * @param purchase The object that describes about the purchase.
		 */
		public void onIGGPurchaseFailed(IGGPurchaseFailureType type, Purchase purchase);
	}



	/**
	 * Setup starts asynchronously; isAvailable stays false until onIabSetupFinished succeeds.
	 */
	public IGGPayment(Activity activity,String pGameID,String pIggID, IGGPurchaseListener listener) {
		gameId = pGameID;
		iggId = pIggID;
		Log.d(TAG, "in initPayHelper");
		this.activity = activity;
		this.hander = new IABHandler();
		ownedPurchase = new ArrayList<Purchase>();
		this.purchaseListener = listener;
		this.helper = new IabHelper(this.activity, IGGSDK.sharedInstance().getPaymentKey());
		helper.enableDebugLogging(true);
		Log.d(TAG, "Try to Starting IAP setup.");
		helper.startSetup(this);
		Log.d(TAG, "out initPayHelper");
	}

	/**
	 * Runs only when the collector finalizes this object, so the helper is disposed at an
	 * unpredictable time.
	 */
	public void finalize() {
		if (helper != null) {
			helper.dispose();
			helper = null;
		}
	}
	
	/**
	 * @brief Use to check Google Play payment enable or not.
	 */
	public boolean isAvailable() {
		return isAvailable;
	}
	
	public IabHelper getIABHelper(){
		return helper;
	}
	
	public interface PaymentItemsListener{
		public void onPaymentItemsLoadFinished(IGGError error, List<IGGGameItem> gameItems);
	}
	
	public void loadItems(final PaymentItemsListener listener)
	{
		// The default channel is "android".
		loadItems("android",listener);
	}
	
	public void loadItems(String channelName,final PaymentItemsListener listener)
	{
		IGGPaymentService service = new IGGPaymentService();
		service.loadItems(iggId, channelName, new IGGPaymentService.PaymentItemsListener() {
			
			@Override
			public void onPaymentItemsLoadFinished(IGGError error, String jsonString) {
				if (error.isOccurred()) {
					listener.onPaymentItemsLoadFinished(error, null);
				}else {
					ArrayList<IGGGameItem> gameItems = new ArrayList<IGGGameItem>();
					try
					{
	                    JSONArray items = new JSONArray(jsonString);
	                    for(int i=0;i<items.length();i++)
	                    {
	                    	JSONObject item = items.getJSONObject(i);
	                    	IGGGameItem gameItem = IGGGameItem.createFromJSON(item);
	                    	gameItems.add(gameItem);
	                    }
					}
					catch(JSONException e)
					{
						e.printStackTrace();
						// One malformed item discards the whole list. The listener then gets a
						// business error and a null list.
						listener.onPaymentItemsLoadFinished(IGGError.businessError(e), null);
						return ;
					}
					
					listener.onPaymentItemsLoadFinished(error, gameItems);
				}
			}
		});
	}

	/**
	 * @brief Initiate interaction with Google Play SDK to
	 *        process purchase.
	 * @param prudctID
	 *            is the special ID of your item which will be purchased in your
	 *            APP
	 */
	public void pay(final String prudctID, IGGPaymentPayload payLoad) {
		// While locked, the call is dropped without notifying the listener.
		if (!this.isLocked) {
			Log.d(TAG, "in pay prudctID = " + prudctID);
			if (isAvailable) {
				// in case of two or more purchase instructions into the queue
				this.isLocked = true;
				boolean bFound = false;
				Purchase temp = null;
				Iterator<Purchase> iter = ownedPurchase.iterator();
				while (iter.hasNext()) {
					temp = iter.next();
					Log.e(TAG,"The last  unconsumed product ID:"+ temp.getSku());
					// An unconsumed purchase of the same SKU is sent to the gateway again instead
					// of being bought again.
					if (temp.getSku().equals(prudctID)) {
						bFound = true;
						break;
					}
				}
				if (bFound) {
					Log.d(TAG, "you have by the item just post to igg" + prudctID);
					showWatingBox(true);
					verifyConsumeFinished(temp);
				} else {
					Log.d(TAG, "try to buy flow " + prudctID);
					if (this.helper != null) {
						if (this.helper.isAsyncInProgress()) {
							// Unlocked before reporting, so the caller can retry once the async
							// operation ends.
							this.isLocked = false;
							Log.e(TAG,"There is  reasons: Last orders are consuming,please wait retry");
							purchaseListener.onIGGPurchaseStartingFinished(false);
							return;
						} else {
							try {
								
								this.helper.launchPurchaseFlow(
										this.activity,
										prudctID,
										PURCHASE_QUEST_CODE,
										this, 
										payLoad.serialize());
							} catch (Exception e) {
								e.printStackTrace();
								purchaseListener.onIGGPurchaseFailed(IGGPurchaseFailureType.IAB_PURCHASE, null);
								this.isLocked = false;
							}							
						}
					} else {
						Log.e(TAG,"There is reasons: Payment initialization failed");
					}
				}
				Log.d(TAG, "out pay");
			} else {
				// If setup has not succeeded, nothing is reported to the listener.
				Log.e(TAG,"Please google play Payment initialized successfully, then initiate purchase");
			}
		}
	}



	@Override
	public void onIabServiceUnavailable() {
		Log.e(TAG, "Again Try to Starting IAP setup.");
		ownedPurchase = new ArrayList<Purchase>();
		this.helper = new IabHelper(this.activity, IGGSDK.sharedInstance().getPaymentKey());
		helper.enableDebugLogging(true);
		Log.d(TAG, "Again Try to Starting IAP setup.");
		helper.startSetup(this);
		Log.d(TAG, "out initPayHelper");
	}

	/**
	 * @brief OnIabSetupFinishedListener interface let us know if the Google Play service is
	 *        available or not.
	 */
	@Override
	public void onIabSetupFinished(IabResult result) {
		Log.d(TAG, "in onIabSetupFinished");
		// Locked for setup and the inventory query, so pay cannot start until any leftover
		// purchases are handled.
		this.isLocked = true;
		if (!result.isSuccess()) {
			// Oh noes, there was a problem.
			Log.e(TAG, "Problem setting up in-app billing: " + result);
			showMsg("Problem setting up in-app billing: " + result);
			this.isLocked = false;
			
			Log.e(TAG,"Payment initialization failed,Please check install a new version of Google Play and make sure your system version largers than 2.2 please and "
					+ " whether the network is limited and whether this configuration google play account");
			purchaseListener.onIGGPurchasePreparingFinished(false,"Run function onIabSetupFinished() fails." + "Problem setting up in-app billing: " + result);
			return;
		}else{
			//prepare payment succeed
			Log.d(TAG, "Setup successful. Querying inventory.");
			// Set before the query, so pay is allowed even if the inventory query later fails.
			isAvailable = true;
			try {
				helper.queryInventoryAsync(this);
			}catch (Exception e) {
				this.isLocked = false;
				Log.e(TAG,e.getMessage());
			}
			Log.d(TAG, "out onIabSetupFinished");
		}
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		Log.d(TAG, "in QueryInventoryFinishedListener");
		if (result.isFailure()) {
			// handle error
			Log.e(TAG, "Failed to query inventory: " + result);
			showMsg("Failed to query inventory: " + result);
			Log.e(TAG,"Last items consumed failure,Please Check whether the network is limited");
			this.isLocked = false;
			purchaseListener.onIGGPurchasePreparingFinished(false,"Run function onQueryInventoryFinished() fails." + "Problem setting up in-app billing: " + result.toString());
			return;
		} else {
			ownedPurchase = inventory.getAllPurchases();
			// Only the first leftover is submitted here; onConsumeFinished moves on to the rest
			// one at a time.
			if (ownedPurchase.size() > 0) {
				Purchase tempPurchase = ownedPurchase.get(0);
				verifyConsumeFinished(tempPurchase);
			}else {
				this.isLocked = false;
			}
			// Preparing is reported as successful even while a leftover purchase is still being
			// submitted.
			purchaseListener.onIGGPurchasePreparingFinished(true,null);
			Log.d(TAG, "out QueryInventoryFinishedListener");
			return;
		}
	}
	
	/**
	 * Null does nothing. Otherwise the pipeline is locked until the gateway and consume callbacks
	 * unlock it.
	 */
	public void verifyConsumeFinished(Purchase purchase)
	{
		if (purchase != null) {
			try {
				isLocked = true;
			    IGGPaymentGateway gateway = new IGGPaymentGateway();
			    gateway.submit(purchase, gameId, iggId,IGGPayment.this);
			}catch (Exception e) {
				this.isLocked = false;
				Log.e(TAG,e.getMessage());
			}
			
		}
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		if (result.isFailure()) {
			Log.e(TAG, "Error purchasing: " + result);
			this.isLocked = false;
			purchaseListener.onIGGPurchaseFailed(IGGPurchaseFailureType.IAB_PURCHASE, purchase);
		} else {
			Log.d(TAG, "Purchase successful try to post to igg");
			// Added so a gateway failure leaves it here for a retry, and a successful consume
			// removes it.
			ownedPurchase.add(purchase);
			showWatingBox(true);
			verifyConsumeFinished(purchase);
			Log.d(TAG, "out OnIabPurchaseFinishedListener");
		}
	}

	/**
	 * Only logs each message; no toast or box is shown. It is bound to the looper of the thread
	 * that built this object.
	 */
	private class IABHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.d("IABHandler", "in handleMessage");
			switch (msg.what) {				
				case SHOW_MSG_TOAST:
					Log.d("IABHandler", "PURCHASE_DONE_UPDATE_UI");
					break;
				case SHOW_WAITING_BOX:
					Log.d("IABHandler", "SHOW_WAITING_BOX");
					switch (msg.arg1) {
					case 0:
						Log.i("IABHandler", "hide");
						break;
					case 1:
						Log.i("IABHandler", "show");
						break;
					}
					break;
			}
			Log.d("IABHandler", "out handleMessage");
		}

	}

	@Override
	public void onIGGPurchaseSubmittalFinished(boolean success, boolean accepted, Purchase purchase) {
		// Sent to the gateway but rejected: a failure, as when the gateway cannot be reached.
		showWatingBox(false);
		if (success && accepted) {
			Log.d(TAG, "IABHandler.sendMessage PURCHASE_START_CONSUME");

            purchaseListener.onIGGPurchaseFinished(purchase);
            
            try {
				Log.d(TAG, "isLocked===onIGGPurchaseSubmittalFinished= accepted=="+isLocked);
				helper.consumeAsync(purchase,  this);
			
			} catch (Exception e) {
				e.printStackTrace();
				this.isLocked = false;
			}

		} else {
			// On gateway failure or rejection the purchase stays unconsumed in ownedPurchase, so a
			// later pay of that SKU submits it again.
			this.isLocked = false;
			Log.d(TAG, "isLocked===onIGGPurchaseSubmittalFinished===" + isLocked);
			purchaseListener.onIGGPurchaseFailed(IGGPurchaseFailureType.IGG_GATEWAY, purchase);
		}
	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		if (result.isSuccess()) {
			// Removal depends on Purchase equality; on success the next pending purchase is
			// submitted, which locks again.
			ownedPurchase.remove(purchase);
			this.isLocked = false;
			int endUnconsumeCount = ownedPurchase.size();
			if (endUnconsumeCount > 0) {
				verifyConsumeFinished(ownedPurchase.get(0));
			}
			Log.d(TAG, "Purchase successful.");
		} else {
			// The purchase stays in ownedPurchase and is not retried automatically.
			this.isLocked = false;
			Log.d(TAG, "onConsumeFinished consume failed");
		}
		Log.d(TAG, "out OnConsumeFinishedListener");

	}
	
	public void showMsg(String msg) {
		Message m = new Message();
		m.what = SHOW_MSG_TOAST;
		m.obj = msg;
		hander.sendMessage(m);
	}
	
	public void showMsgById(int id)
	{
		Message m = new Message();
		m.what = SHOW_MSG_TOAST;
		m.obj="";
		if (activity != null) {
			// Empty text when no activity is set.
			m.obj = activity.getString(id);
		}
		hander.sendMessage(m);
	}
	
	public void showWatingBox(boolean isShow) {
		Message msg = new Message();
		msg.what = IGGPayment.SHOW_WAITING_BOX;
		if (isShow) {
			// IABHandler reads arg1 as 1 = show, 0 = hide.
			msg.arg1 = 1;
		} else {
			msg.arg1 = 0;
		}
		hander.sendMessage(msg);
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public String getIggId() {
		return iggId;
	}

	public void setIggId(String iggId) {
		this.iggId = iggId;
	}
	
}
