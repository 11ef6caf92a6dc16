/*
 * Lets the player pick a Google account registered on the device and switches the game login to
 * it, reporting outcomes to Unity. showAccount lists the emails in a dialog. A pick waits one
 * second on the main looper, then switchAccount runs the Google Play login, and its listener sends
 * success or failure through CallBack. One lazily built instance and the static lastAccount are
 * shared by these calls.
 */
package com.syvitia.iggsdkbusiness;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixsafen.IGGAccountLogin;
import com.ixsafen.IGGGCMPushNotification;
import com.ixsafen.IGGPushNotification;
import com.ixsafen.IGGSDK;
import com.ixsafen.IGGSDKConstant;
import com.syvitia.sdk.account.IGGAccountSession;

public class SwitchingGoogleAccount {
	public static final String TAG="SwitchingGoogleAccount";
	private static SwitchingGoogleAccount instance;
	public static String lastAccount="";
	
	String SuccessfulCallBack="SwitchingGoogleAccountSuccessfulCallBack";
	String FailedCallBack="SwitchingGoogleAccountFailedCallBack";
	String SwitchingGoogleAccountCancelCallBack="SwitchingGoogleAccountCancelCallBack";
	
	String emailSelected="";
	
	/**
	 * Sent as the payload of both the failure and the cancel messages, so Unity can tell them
	 * apart only by message name.
	 */
	String StringSwitchAccountError="34109";

	
	public static SwitchingGoogleAccount sharedInstance(){
		
		if(instance==null){
			instance=new SwitchingGoogleAccount();
		}
		
		return instance;
	}
	
	void DebugLog(String pMessage){
		IGGSDKPlugin.instance().DebugLog(pMessage);
	}
	
	//点击取消按钮被执行
	public void SwitchingGoogleAccountCancel(){
		CallBack(SwitchingGoogleAccountCancelCallBack, StringSwitchAccountError);
	}
	
	void CallBack(String pFunctionName,String pCallBackString){
		IGGSDKPlugin.instance().DebugLog("log:"+pFunctionName+":"+pCallBackString);
		IGGSDKPlugin.instance().SendMessageToUnity(pFunctionName,pCallBackString);
	}
	
	public void switchAccount(String account)
	{
	    lastAccount = account;
	    DebugLog("it will switch account:"+account);
	    IGGAccountLogin igg = new IGGAccountLogin();
	    igg.loginWithGooglePlay(account, getActivity(), new IGGAccountLogin.SwitchLoginListener()
		{
			
			@Override
			public void onSwitchLoginFinished(IGGAccountSession session, boolean isFirstAuthorize) {
				// No session without first authorization is reported as a failure, and no session
				// on first authorization sends nothing. Any other session is reported only when it
				// is valid, so an invalid one sends no message.
				if (session == null && !isFirstAuthorize) {
					//切换账号失败
					CallBack(FailedCallBack, StringSwitchAccountError);
	            } else if (session == null && isFirstAuthorize) {
	                //因为需要用户授权
	            	//暂时不做处理
	            	
	            } else {
	                // On the IGG platform the push service is set up for the current session's IGG
	                // id and then torn down before the switch is reported.
	                if (IGGSDK.sharedInstance().getPlatform() == IGGSDKConstant.IGGPlatform.IGG) {
						IGGGCMPushNotification gcmPushNotification = (IGGGCMPushNotification) IGGPushNotification.sharedInstance().initialize(IGGAccountSession.currentSession.getIGGId());
						gcmPushNotification.uninitialize();
					}
	                Log.e("loginWithGooglePlay","返回主activity");
	                
	                if (session.isValid()) {
	    				String email = "";
	    				if(session.getLoginType() == IGGSDKConstant.IGGLoginType.GOOGLE_PLAY)
	    				{
	    					email = session.getExtra().get("email");
	    				}
	    				String pBind = "1";
	    				if(session.isHasBind())
	    				{
	    					pBind = "1";
	    				}
	    				else
	    				{
	    					pBind = "1";
	    				}
	    				String result = session.getIGGId()+";"+session.getAccesskey()+";"+email+";"+pBind;
	    				
	    				//切换账号成功
	    				CallBack(SuccessfulCallBack, result);
	                }  
	            }
			}});
	}
	
	//显示本地Google存在的账号的列表
	public void showAccount() {
	    final String []names = IGGSDKPlugin.instance().getLocalRegisteredEmails();
	    // With no registered emails, no dialog opens and nothing is sent to Unity.
	    if(names.length!=0){
		new AlertDialog.Builder(getActivity()).
		        setItems(names, new DialogInterface.OnClickListener() {
		            @Override public void onClick(DialogInterface dialog, int which) {
		                //选中的账号名字
		                String getEmail=names[which];
		                lastAccount=getEmail;
		                // The switch runs one second later on the main thread and reads
		                // lastAccount at that moment, not the pick captured here.
		                Handler handler = new Handler(Looper.getMainLooper());              
					    handler.postDelayed(new Runnable() {                
					        public void run() 
					        {                         
					        	//进行切换账号操作
					        	switchAccount(lastAccount);
					        }                    
					    }, 1000);              
		            }
		        })
		        .create().
		        show();
	    }
	}
	Activity getActivity(){
        return IGGSDKPlugin.instance().getActivity();        
    }
}
