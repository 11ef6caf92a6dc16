/*
 * Push intent service that hands a fixed sender id string to its base constructor and logs its
 * creation.
 */
package com.ixsafen;

public class GCMIntentDemoService extends
		IGGGCMIntentService {
	

	public GCMIntentDemoService() {
		super("YOUR_GCM_SENDER_ID");
		PushNotification.instance().DebugLog("[GCMIntentService] function:GCMIntentService()");
	}
	
	
	
}
