/*
 * An Activity that opens the Tapjoy offer wall as soon as it is created, using itself as the
 * offers notifier.
 */
package com.syvitia.iggsdkbusiness;

import android.app.Activity;
import android.os.Bundle;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyOffersNotifier;

public class TapjoyView extends Activity implements TapjoyOffersNotifier{

	
	String tapjoyAppID = "YOUR_TAPJOY_APP_ID"; 
    String tapjoySecretKey = "YOUR_TAPJOY_SECRET_KEY";	
 
    private TapjoyOffersNotifier offersNotifier = this;
    
    String TapjoyCallback="TapjoyCallback";
    
    void CallBack(String pFunctionName,String pCallBackString){
		IGGSDKPlugin.instance().SendMessageToUnity(pFunctionName,pCallBackString);
	}
		
	public void OfferWall()
	{
	    TapjoyConnect.getTapjoyConnectInstance().showOffers(offersNotifier);
	}

	

	@Override
	public void getOffersResponse() {
	}

	@Override
	public void getOffersResponseFailed(String error) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the existing Tapjoy connect instance, so a connect such as TapjoyHelper.InitTapjoy
		// must have run before this activity starts.
		OfferWall();
	}

	
}
