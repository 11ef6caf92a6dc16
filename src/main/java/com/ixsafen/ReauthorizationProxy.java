package com.ixsafen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Small activity that helps to receive onActivityResult when
 * a call to startActivityForResult is made with a non-Activity Context
 */
public class ReauthorizationProxy extends Activity
{
	// should only be modified through the SetReauthorizationIntent method
	private static Intent defaultReauthorizationIntent;
	
	
	public static void SetReauthorizationIntent( Intent reauthorizationIntent )
	{
		defaultReauthorizationIntent = reauthorizationIntent;
	}
	
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		PushNotification.instance().DebugLog( "ReauthorizationProxy Activity created" );
		super.onCreate( savedInstanceState );
		
		// 1001 is the request code that PushNotification.onActivityResult checks.
		// SetReauthorizationIntent must be called before this activity starts.
		startActivityForResult( defaultReauthorizationIntent, 1001 );
	}
	
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		PushNotification.instance().DebugLog( "ReauthorizationProxy onActivityResult" );
		PushNotification.onActivityResult( requestCode, resultCode, data );

		// Finishes after forwarding the result, so the proxy never stays on the back stack.
		finish();
	}

}
