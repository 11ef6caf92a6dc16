/*
 * Activity that finishes itself as soon as it is created. When a result reaches it, it forwards
 * the result to PushNotification.onActivityResult and then finishes.
 */
package com.ixsafen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class IGGAuthenticationProxyActivity extends Activity
{
	private static final String TAG = "Prime31-Proxy";
	
	
	/**
	 * This is an instance field, so every new instance starts with false.
	 */
	private Boolean _created = false;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    if (_created == true) {
	    	PushNotification.instance().DebugLog("activity created twice. stopping one instance");
	    } else {
	    	_created = true;
	    	this.finish();
	    }
	
	}
	
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent)
	{

		if (PushNotification.instance() == null)
		{
			PushNotification.instance().DebugLog(TAG + "FATAL ERROR: Plugin singleton helper is null in onActivityResult. Attempting to abort operation to avoid a crash.");
			super.onActivityResult( requestCode, responseCode, intent );
			this.finish();
		} else {
			PushNotification.onActivityResult( requestCode, responseCode, intent );
			// Finishing after each result keeps the proxy off the back stack.
			this.finish();
		}
	}
	
	
	
}
