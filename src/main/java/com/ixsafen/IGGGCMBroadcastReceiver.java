package com.ixsafen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver to recieve all of the GCM messages.
 */
public class IGGGCMBroadcastReceiver extends IGcmBroadcastReceiver
{
	
	@Override
    public void onReceive(Context context, Intent intent) {
		try{
	        PushNotification.instance().DebugLog("GcmBroadcastReceiver--------onReceive------");
	        //Explicitly specify that GCMIntentDemoService will handle the intent.
	        PushNotification.instance().DebugLog("Receiver service:"+GCMIntentDemoService.class.getName());
	 
	       // Sends the received intent to GCMIntentDemoService in this package, so that subclass
	       // handles every GCM message.
	       ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentDemoService.class.getName());
	        //Start the service, keeping the device awake while it is launching.
	        startWakefulService(context, intent.setComponent(comp));
	        // RESULT_OK is set only after the service start returned without throwing. An
	        // exception is logged and leaves the result code untouched.
	        setResultCode(Activity.RESULT_OK);
		}catch(Exception e){
        	PushNotification.instance().DebugLog("[IGGGCMBroadcastReceiver] error: " + e.getMessage());
        }
    }
}
