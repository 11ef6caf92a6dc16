/*
 * Handles each GCM intent passed on by the wakeful receiver. The message type decides the path:
 * send errors and server deletions are only logged. Data messages wait about 16 seconds, go to
 * IGGGCMPushNotification.onMessage, and then become a status bar notification that opens the app's
 * launch activity. Subclasses can change the title, icon and target activity through the protected
 * hooks. The wake lock is released at the end of onHandleIntent.
 */
package com.syvitia.sdk.push;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ixsafen.IGGGCMPushNotification;
import com.syvitia.sdk.R;

public class IGGGCMIntentService extends IntentService
{

    @SuppressWarnings("hiding")
    protected static final String TAG = "GCMIntentService";
    

    /**
     * The sender id becomes the IntentService name, which names its worker thread.
     */
    public IGGGCMIntentService(String senderId) {
        super(senderId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	Log.e("IGGGCMIntentService","--------onHandleIntent------");
        Context context = getApplicationContext();
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An intent with no extras skips all handling and goes straight to the wake lock release.
        if (!extras.isEmpty()) {

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            	
                Log.e("onHandleIntent", "Send error: " + extras.toString());
            	
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                Log.e("onHandleIntent", "Deleted messages on server: "
                        + extras.toString());
                
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {

                // Four sleeps of 4000 ms, 16 seconds in all, come before the message is handled;
                // an interrupt is logged and the loop carries on.
                for (int i = 0; i < 4; i++) {
                    Log.i(TAG, "Working... " + (i + 1) + "/4" + " @ "
                            + SystemClock.elapsedRealtime());
                    try {
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                    	Log.e("onHandleIntent", e.getMessage());
                    }
                }

                // The push handler runs before the local notification is built.
                IGGGCMPushNotification.onMessage(context, intent);
                
                messageHandler(context, intent);
                
            }
            
        }
        // Releases the receiver's wake lock; this is also reached after empty extras or an
        // unmatched message type.
        IGGGcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    
    
    protected void messageHandler(Context context, Intent intent) {
        Class<?> cls;
		try {
			Bundle extras = intent.getExtras();
	        // The text comes from the "msg" extra; if it is absent, the notification is built with
	        // null text.
	        String message = extras.getString("msg");
			cls = getLaunchActivity(context);
	        generateNotification(context, message, cls);
			
		} catch (ClassNotFoundException e) {
			// If the launch activity class cannot be loaded, no notification is shown and the
			// error is only printed.
			e.printStackTrace();
		}

    }
    
    protected String notificationTitle(Context context) {
        // The title is the app_name string resource.
        return context.getString(R.string.app_name);
    }
    
    protected int notificationIcon(Context context){
    	return R.drawable.ic_stat_gcm;
    }
    
    
    /**
	 * Create a local notification
	 * 
	 * @param context
	 * @param message
	 * @param forActivity
	 */
	@SuppressWarnings("deprecation")
	private void generateNotification(Context context, String message,
			Class<?> forActivity) {
		int icon = notificationIcon(context);
		String title = notificationTitle(context);

		Intent notificationIntent = new Intent(context, forActivity);
		// set intent so it does not start a new activity
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		Notification notification = null;

		int currentapiVersion = 0;
		try {
			currentapiVersion = android.os.Build.VERSION.SDK_INT;
		} catch (NumberFormatException e) {
		}
		// 系统版本
		if (currentapiVersion < android.os.Build.VERSION_CODES.HONEYCOMB) {
			// The SDK level picks the construction: below 11 the legacy constructor, 11 to 15 the
			// Builder with getNotification, and 16 and up Builder.build. For example, SDK_INT 14
			// takes the middle branch.
			notification = new Notification(icon, message,
					System.currentTimeMillis());
			// Set the info for the views that show in the notification panel.
			notification.setLatestEventInfo(context, title, message, intent);
		} else if (currentapiVersion < android.os.Build.VERSION_CODES.JELLY_BEAN){
			Notification.Builder notificationBuilder = new Notification.Builder(
					context)
					.setWhen(System.currentTimeMillis())
					.setContentTitle(title).setContentText(message)
					.setSmallIcon(notificationIcon(context)).setLargeIcon((Bitmap) null)
					.setContentIntent(intent);
			// getNotification is the pre-16 way to finish a Builder, since build() only exists
			// from API 16.
			notification = notificationBuilder.getNotification();
			
		} else{
			@SuppressLint("NewApi") Notification.Builder notificationBuilder = new Notification.Builder(
					context)
					.setWhen(System.currentTimeMillis())
					.setContentTitle(title).setContentText(message)
					.setSmallIcon(notificationIcon(context)).setLargeIcon((Bitmap) null)
					.setContentIntent(intent);
			notification = notificationBuilder.build();
		}
		
		
		// dismiss the notification when it is tapped
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// set default notification
		notification.defaults = Notification.DEFAULT_LIGHTS;

		// Trigger the notification
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// With a fixed id, each new push replaces the notification already shown.
		int notificationId = 0;
		nm.notify(notificationId, notification);
	}
	
	
	/**
	 * Resolves the class named in the package's launch intent, which is the activity the launcher
	 * starts; Class.forName throws ClassNotFoundException, and messageHandler handles it.
	 */
	protected Class<?> getLaunchActivity(Context context) throws ClassNotFoundException 
	{
		  //获取上下文的包名
		  String mPackageName = context.getApplicationContext().getPackageName();
		  //获取主activity的包结构：包名+类名，例：com.baidu.xxx.MainActivity
		  String className =context.getPackageManager().getLaunchIntentForPackage(mPackageName).getComponent().getClassName();
		  //实例反射获取
		  return  Class.forName(className); 
	}
	
	

	
}
