/*
 * Connects the Tapjoy SDK for the signed-in player and opens its offer wall, with one lazily built
 * instance acting as its own connect, offers and earned-points notifier. InitTapjoy must run
 * before OfferWall, since OfferWall uses the connect instance that requestTapjoyConnect creates.
 */
package com.syvitia.iggsdkbusiness;

import android.app.Activity;

import com.syvitia.sdk.account.IGGAccountSession;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyOffersNotifier;

import java.util.Hashtable;

public class TapjoyHelper implements TapjoyConnectNotifier, TapjoyOffersNotifier, TapjoyEarnedPointsNotifier{

	private static TapjoyHelper instance;
	
	String tapjoyAppID = "YOUR_TAPJOY_APP_ID"; 
    String tapjoySecretKey = "YOUR_TAPJOY_SECRET_KEY";	
    
    /**
     * Both notifier fields hold this instance, so Tapjoy's results arrive at the callback methods
     * of this class.
     */
    private TapjoyConnectNotifier connectNotifier = this;
    private TapjoyOffersNotifier offersNotifier = this;
    
    String TapjoyCallback="TapjoyCallback";
    
    void CallBack(String pFunctionName,String pCallBackString){
		IGGSDKPlugin.instance().SendMessageToUnity(pFunctionName,pCallBackString);
	}
	
	public void InitTapjoy()
	{
	    Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
	    String IggId=IGGAccountSession.currentSession.getIGGId();
	    // Logging is turned off and the current session's IGG id becomes Tapjoy's user id, so
	    // offers are tied to the player signed in at init time.
	    connectFlags.put("enable_logging","false");
	    connectFlags.put("user_id", IggId);
	    TapjoyConnect.requestTapjoyConnect(getActivity().getApplicationContext(), tapjoyAppID, tapjoySecretKey,connectFlags,connectNotifier);
	}
		
	public void OfferWall()
	{
	    TapjoyConnect.getTapjoyConnectInstance().showOffers(offersNotifier);
	}

	@Override
	public void earnedTapPoints(int amount) {
	}

	@Override
	public void getOffersResponse() {
	}

	@Override
	public void getOffersResponseFailed(String error) {
	}

	public static TapjoyHelper sharedInstance(){
        
        if(instance==null){
            instance=new TapjoyHelper();
        }
        
        return instance;
    }

	@Override
	public void connectFail() {
		
	}

	@Override
	public void connectSuccess() {
		
	}
	
	private Activity getActivity(){
        return IGGSDKPlugin.instance().getActivity();
    }
}
