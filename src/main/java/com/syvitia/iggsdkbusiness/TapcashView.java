/*
 * Opens the Tapcash offer wall for the signed-in player, starting the Tapcash SDK on first use. On
 * destroy it shuts the SDK down only if it was started, and one lazily built instance holds that
 * started flag.
 */
package com.syvitia.iggsdkbusiness;

import android.app.Activity;
import android.content.Context;

import com.syvitia.sdk.account.IGGAccountSession;
import com.tapcash.sdk.TapcashSDK;

public class TapcashView 
{

	public static final String TAG="TapcashView";
    String tapcashAppID = "YOUR_TAPCASH_APP_ID"; 
    String tapcashSecretKey = "YOUR_TAPCASH_SECRET_KEY";
    private static TapcashView instance;
    
    String SuccessfulCallBack="TapcashViewSuccessfulCallBack";
	String FailedCallBack="TapcashViewFailedCallBack";
	
	/**
	 * Read from the current session when the instance is built, then refreshed before each offer
	 * wall so it follows account switches.
	 */
	private String uid=IGGAccountSession.currentSession.getIGGId();

	private String custom_str = "";
	private boolean IsInit=false;
	
	public static TapcashView sharedInstance(){
		
		if(instance==null){
			instance=new TapcashView();
		}
		
		return instance;
	}
	
	void CallBack(String pFunctionName,String pCallBackString){
		IGGSDKPlugin.instance().SendMessageToUnity(pFunctionName,pCallBackString);
	}
	public void InitTapcash()
	{
	    // Set before launch, so onDestroy calls destroyed for any instance whose init was
	    // attempted.
	    IsInit = true;
	    TapcashSDK.appLaunch(getActivity().getApplicationContext(),tapcashAppID, tapcashSecretKey);
	}
	public void showOfferWall(Context pContext)
	{
		if(!IsInit)
	        InitTapcash();
		uid=IGGAccountSession.currentSession.getIGGId();
		
	    TapcashSDK.showOffers(pContext, uid, custom_str);
	    
	}
	public static boolean IsNull()
	{
	    if(instance == null)
	    	return true;
	    else
	    	return false;
	}
	public void onDestroy()
	{
	    if(IsInit)
	        TapcashSDK.destroyed();
	}
	
	 Activity getActivity(){
	        return IGGSDKPlugin.instance().getActivity();        
	    }
}
