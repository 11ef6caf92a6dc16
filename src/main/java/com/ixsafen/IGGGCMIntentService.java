package com.ixsafen;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.facebook.android.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Same flow as the SDK push service, but all steps sit inside one try. Any exception is logged and
 * the intent goes no further; the wake lock is released either way.
 */
public class IGGGCMIntentService extends IntentService {

	@SuppressWarnings("hiding")
	protected static final String TAG = "IGGGCMIntentService";

	public IGGGCMIntentService(String senderId) {
		super(senderId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		try {
			PushNotification.instance().DebugLog("IGGGCMIntentService--------onHandleIntent------");
			Context context = getApplicationContext();
			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging
					.getInstance(this);

			// The getMessageType() intent parameter must be the intent you
			// received
			// in your BroadcastReceiver.
			String messageType = gcm.getMessageType(intent);
			
			if (!extras.isEmpty()) {
				PushNotification.instance().DebugLog("IGGGCMIntentServicemessagetype:"+messageType);

				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
						.equals(messageType)) {
					PushNotification.instance().DebugLog("IGGGCMIntentServiceSend error: " + extras.toString());
					
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
						.equals(messageType)) {
					PushNotification.instance().DebugLog("IGGGCMIntentServiceDeleted messages on server: "
							+ extras.toString());

				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
						.equals(messageType)) {

					// Four 4000 ms sleeps hold the worker for about 16 seconds before delivery.
					for (int i = 0; i < 4; i++) {
						Log.i(TAG, "Working... " + (i + 1) + "/4" + " @ "
								+ SystemClock.elapsedRealtime());
						try {
							Thread.sleep(4000);
						} catch (InterruptedException e) {
							PushNotification.instance().DebugLog(TAG+e.getMessage());
						}
					}
					PushNotification.instance().DebugLog("IGGGCMIntentService--------messageHandler(context, intent)------");

					// The push callback runs before the local notification, and both get the same
					// intent.
					IGGGCMPushNotification.onMessage(context, intent);

					messageHandler(context, intent);

				}

			}else{
				PushNotification.instance().DebugLog("IGGGCMIntentService--------extras.isEmpty()------");
			}
		} catch (Exception e) {
			PushNotification.instance().DebugLog("error ,unkown exception occurred locating getActivity(): " + e.getMessage());
		} finally {
			// Releases the receiver's wake lock, whether or not something earlier threw.
			IGcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	/**
	 * The "msg" extra is the notification text. A launch activity that cannot be loaded means no
	 * notification.
	 */
	protected void messageHandler(Context context, Intent intent) {
		Class<?> cls;
		try {
			Bundle extras = intent.getExtras();
			String message = extras.getString("msg");
			cls = getLaunchActivity(context);
			generateNotification(context, message, cls);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The title is a fixed string, not a resource. Override this to change it.
	 */
	protected String notificationTitle(Context context) {
		return "Clash Of Gangs";
	}

	protected int notificationIcon(Context context) {
		return R.drawable.app_icon;
	}

	/**
	 * Create a local notification
	 * 
	 * @param context
	 * @param message
	 * @param forActivity
	 */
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
		// The legacy constructor and setLatestEventInfo are used on every API level.
		Notification notification = new Notification(icon, message,
				System.currentTimeMillis());
		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(context, title, message, intent);

		// dismiss the notification when it is tapped
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// set default notification
		notification.defaults = Notification.DEFAULT_LIGHTS;

		// Trigger the notification
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// The fixed id 0 means each notification replaces the last one.
		int notificationId = 0;
		nm.notify(notificationId, notification);
	}

	/**
	 * Loads the class named by the package's launcher intent.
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
