/*
 * Handles push registration and incoming push messages for the SDK through one lazily created
 * shared object. initialize looks up a registration id saved in LocalStorage. A saved id counts
 * only under the app version code it was saved with. If no id is found, a worker thread registers
 * with GCM and then with the SDK device service. The id is stored only when the service accepts
 * it. Success or failure is broadcast to receivers added through registerReceiver. uninitialize
 * clears the saved id and unregisters from GCM. Static onMessage and onMessageRead report each
 * message's state to the server, and onDestroy unregisters the tracked receivers.
 */
package com.ixsafen;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IGGGCMPushNotification implements IIGGPushNotification
{
	/**
	 * Receivers read the registration result from this extra, which sendBroadcast sets. It has the
	 * same text as NOTIFICATION_ACTION, the broadcast's action.
	 */
	public static final String BROADCAST_EXTRA_KEY = "com.ixsafen.NOTIFICATION_ACTION";
	/**
	 * sendBroadcast uses this action for its intents, and registerReceiver uses it in the
	 * IntentFilter, so every receiver added here gets the registration results.
	 */
	private final static String NOTIFICATION_ACTION = "com.ixsafen.NOTIFICATION_ACTION";
	/**
	 * The version code is stored next to the id, and getRegistrationId compares it with the
	 * running app's version code.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String  PROPERTY_REG_ID = "registration_id";
	private static final String TAG = "IGGPushNotification";

	
	private GoogleCloudMessaging		gcm;
	private AsyncTask<Void, Void, Void>	registerTask;
	/**
	 * initialize sets this and uninitialize clears it. The worker thread also clears it after a
	 * GCM network error.
	 */
	private boolean						isInitialized = false;
	private Context						context;
	private static IGGGCMPushNotification instance;
	/**
	 * Starts true. The constructor sets it to false when Play Services is unavailable or
	 * checkDevice throws. Callers read it through isSupported().
	 */
	private boolean 					isSupported = true;
	/**
	 * Replaced by a new LocalStorage over SHARE_GCMINFO_FILE on each read or write of registration
	 * data.
	 */
	private LocalStorage 				storage;
	/**
	 * Null until the first registerReceiver call, and null again after onDestroy.
	 */
	private ArrayList<BroadcastReceiver> registeredMessageReceivers;	
	
	private IGGGCMPushNotification()
	{
		// The context comes from IGGSDK, so IGGSDK must hold a context before the first
		// sharedInstance call.
		this.context = IGGSDK.sharedInstance().getContext();
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		
		if(resultCode != ConnectionResult.SUCCESS)
		{
			PushNotification.instance().DebugLog(TAG + "This device GCM is not supported. No valid Google Play Services APK found");
			isSupported = false;
		}
		
		try
		{
			// Runs even if the Play Services check has already failed. Each failed check only logs
			// and clears isSupported.
			GCMRegistrar.checkDevice(context);
		}
		catch(UnsupportedOperationException e)
		{
			PushNotification.instance().DebugLog(TAG + "GCM does not been supported by this device, package com.google.android.gsf not found");
			isSupported = false;
		}
		
		// This call is outside any try, so anything it throws leaves the constructor through
		// sharedInstance.
		GCMRegistrar.checkManifest(context);
	}
	
	public static IGGGCMPushNotification sharedInstance()
	{
		// The object is created on the first call, and every later call returns that same object.
		if(instance == null)
			instance = new IGGGCMPushNotification();
		
		return instance;
	}
	
	public String GetRegisterID()
	{
		// Returns the saved id, or "" when none is saved or it was saved under another version
		// code. It never starts a registration.
		return getRegistrationId(context);		
	}
	
	@Override
	public boolean isSupported()
	{
		return isSupported;
	}
	
	@Override
	public IIGGPushNotification initialize()
	{
        // The flag is set before registration starts, so a second call while the background
        // registration is still running starts no second one. After a failed registration the flag
        // stays true, and nothing retries until uninitialize resets it, except after a GCM network
        // error, which clears it.
        if(!isInitialized)
        {
                isInitialized = true;
                
                // The GoogleCloudMessaging instance is fetched on the calling thread. The worker
                // thread fetches it again only if it is still null.
                gcm = GoogleCloudMessaging.getInstance(context);
                String registrationId = getRegistrationId(context);
                
                // For example, if an id was saved under version code 3 and the app now reports 4,
                // getRegistrationId returns "" and the device registers again.
                if(registrationId.equals(""))
                {
                        gcmRegisterDevice();
                }
                else
                {
                        PushNotification.instance().DebugLog(TAG + "device successfully registered." + "registrationId Already exists. registrationId:" + registrationId);
                }
        }
		return this;
	}
	
	
	/**
	 * Registers the device for the given IGG id.
	 */
	@Override
	public IIGGPushNotification initialize(String iggId)
	{
		// The id must be set first, because registerDevice sends IGGSDK's iggid. If the object is
		// already initialized, only the id changes and no new registration is sent.
		IGGSDK.sharedInstance().setIggId(iggId);
		return initialize();
	}

	@SuppressWarnings("deprecation")
	private void gcmRegisterDevice()
	{
		// gcm.register blocks on the network, so it runs on its own thread instead of the
		// caller's.
		new Thread(new Runnable()
		{
			
			@Override
			public void run()
			{
				try
				{
					//GCM config
					if(gcm == null)
					{
						PushNotification.instance().DebugLog(TAG + "GoogleCloudMessaging Start Initialization");
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					PushNotification.instance().DebugLog(TAG + "GoogleCloudMessaging Successful Initialization");
					// Throws IOException on network failure. Nothing is stored, the failure is
					// broadcast, and the next initialize tries again.
					final String registrationId = gcm.register(IGGSDK.sharedInstance().getGCMSenderId());
					PushNotification.instance().DebugLog(TAG + "Device registered, registration ID=" + registrationId);

					//Register GCM regId in IGGSDK
					new IGGMobileDeviceService().registerDevice(registrationId, new IGGMobileDeviceService.DeviceRegistrationListener()
					{
						
						@Override
						public void onDeviceRegistrationFinished(IGGError error)
						{
							// When the server rejects the id, the GCM id is dropped unsaved, so
							// the next successful initialize must register with GCM again.
							if(error.isNone())
							{
								storeRegistrationId(registrationId);
								sendBroadcast(IGGSDKConstant.GCM_REGISTERED_SUCCESS_INFO);
								PushNotification.instance().DebugLog(IGGSDKConstant.GCM_REGISTERED_SUCCESS_INFO);
							}
							else
							{
								sendBroadcast(IGGSDKConstant.GCM_REGISTERED_FAIL_INFO);
								PushNotification.instance().DebugLog(IGGSDKConstant.GCM_REGISTERED_FAIL_INFO);
							}
						}
					});
				}
				catch(IOException ex)
				{
					PushNotification.instance().DebugLog(TAG + "gcmRegisterDevice Error :" + ex.getMessage());
					isInitialized = false;
					sendBroadcast(IGGSDKConstant.GCM_REGISTERED_FAIL_INFO);
				}
			}
		}).start();
	}
	
	
	/**
	 * Determine if the device is registered with this regId.
	 * If it is not, we return an empty String.
	 * check registration Id thru saved
	 * @param context
	 * @return RegId. 
	 */
	private String getRegistrationId(Context context)
	{
		// The storage comes from IGGSDK's context. The context parameter is used only for the
		// version lookup.
		storage = new LocalStorage(IGGSDK.sharedInstance()
                .getContext(), IGGSDKConstant.SHARE_GCMINFO_FILE);
		
		String registrationId = storage.readString(PROPERTY_REG_ID);
		
		// An empty saved id means no registration. uninitialize clears the registration by writing
		// "" here.
		if(registrationId.equals(""))
		{
			PushNotification.instance().DebugLog(TAG + "Registration not found.");
			
			return "";
		}
		
		int registeredVersion = storage.readInt(PROPERTY_APP_VERSION);
		
		int currentVersion = getAppVersion(context);
		
		// A version mismatch only hides the saved id. The stale entry stays in storage until
		// storeRegistrationId overwrites it.
		if(registeredVersion != currentVersion)
		{
			PushNotification.instance().DebugLog(TAG + "App version changed.");
			return "";
		}
		
		return registrationId;
	}
	
	private void storeRegistrationId(String regId)
	{
		storage = new LocalStorage(IGGSDK.sharedInstance()
                .getContext(), IGGSDKConstant.SHARE_GCMINFO_FILE);
		
		// The current version code is saved with the id, so an app update makes getRegistrationId
		// return "" from then on.
		int appVersion = getAppVersion(context);
		
		PushNotification.instance().DebugLog(TAG + "Saving registrationId: " + regId);
		
		storage.writeString(PROPERTY_REG_ID, regId);
		
		PushNotification.instance().DebugLog(TAG + "Saving registrationId on app version: " + appVersion);
		
		storage.writeInt(PROPERTY_APP_VERSION, appVersion);
	}
	
	@Override
	public void uninitialize()
	{
		if(isInitialized)
		{
			try
			{
				PushNotification.instance().DebugLog(TAG + "gcm start uninitialize");
				String regID = getRegistrationId(context);
				if(!regID.equals(""))
				{
					// The local id is cleared before the network call, so it stays empty even if
					// gcm.unregister throws an IOException.
					storeRegistrationId("");
					if(gcm == null)
					{
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					gcm.unregister();
					PushNotification.instance().DebugLog(TAG + "gcm uninitialize success");
				}
			}
			catch(IOException ex)
			{
				PushNotification.instance().DebugLog(TAG + "gcm uninitialize error: " + ex.getMessage());
			}
			
			// The flag is reset even after a failed unregister, so the next initialize finds no id
			// and registers again.
			isInitialized = false;
		}
	}
	
	/**
	 * This method is static and can be called without an instance. It reads the message text from
	 * the "msg" extra and the id from the "m_qid" extra.
	 */
	public static void onMessage(Context context, Intent intent)
	{
		PushNotification.instance().DebugLog(TAG + "onMessage");

		String message = intent.getExtras().getString(IGGSDKConstant.MESSAGE_CONTENT_KEY);
		String messageId = intent.getExtras().getString(IGGSDKConstant.MESSAGE_ID_KEY);
		
		PushNotification.instance().DebugLog(TAG + "Received message: " + message);
		PushNotification.instance()
				.DebugLog(TAG + "Received messageId: " + messageId);

		String messageState;
		//the state reported to the server depends on whether the app is in the foreground
		if(isAppInForeground(context))
		{
			PushNotification.instance().DebugLog(TAG + "Received message when app in foreground");
			messageState = IGGMobileDeviceService.MESSAGE_STATE_ONLINE_ARRIVAL;
		}
		else
		{
			PushNotification.instance().DebugLog(TAG + "Received message when app in background");
			messageState = IGGMobileDeviceService.MESSAGE_STATE_OFFLINE_ARRIVAL;
		}

		PushNotification.instance()
				.DebugLog(TAG + "State of queue to be updated to: " + messageState);
		new IGGMobileDeviceService().markMessage(messageId, messageState, new IGGMobileDeviceService.messageMarkingListener()
		{
			
			@Override
			public void onMessageMarkingFinished(IGGError error, boolean isUpdateSuccessful)
			{
				if(isUpdateSuccessful)
					PushNotification.instance().DebugLog(TAG + "markMessage success");
				else
					PushNotification.instance().DebugLog(TAG + "markMessage failed");
			}
		});
	}
	
	/**
	 * Sends MESSAGE_STATE_OFFLINE_READ whatever state the message arrived with. The result is only
	 * logged.
	 */
	public void onMessageRead(String messageId)
	{
		//Send update HTTP Request and switch message status
		new IGGMobileDeviceService().markMessage(messageId, IGGMobileDeviceService.MESSAGE_STATE_OFFLINE_READ, new IGGMobileDeviceService.messageMarkingListener()
		{
			
			@Override
			public void onMessageMarkingFinished(IGGError error, boolean isUpdateSuccessful)
			{
				if(isUpdateSuccessful)
					PushNotification.instance().DebugLog(TAG + "onMessageRead success");
				else
					PushNotification.instance().DebugLog(TAG + "onMessageRead failed");
			}
		});
	}
	
	@Override
	public void onDestroy()
	{
		if(registerTask != null)
		{
			registerTask.cancel(true);
		}
		
		if(registeredMessageReceivers != null)
		{
			PushNotification.instance().DebugLog(TAG + "Destroy unregister Receiver service");
			
			// Each receiver is unregistered from the same context it was registered on, and then
			// the list is dropped.
			for(BroadcastReceiver messageReceiver : registeredMessageReceivers)
			{
				if(messageReceiver != null)
					context.unregisterReceiver(messageReceiver);
			}
		}
		
		registeredMessageReceivers = null;
		
		gcm.close();
	}
	
	//==================================== Other methods ===============================//
	/**
	 * @param context
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context)
	{
		try
		{
			// Passing 0 as flags asks for basic package info only, and versionCode is taken from
			// it. Looking up the app's own package should succeed. If it fails, the
			// RuntimeException propagates through getRegistrationId and storeRegistrationId.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	public static boolean isAppInForeground(Context cont)
	{
		ActivityManager am = (ActivityManager) cont.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for one task only, the topmost. The method returns true only when that task's top
		// activity belongs to this package. An empty task list returns false.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		
		if(!tasks.isEmpty())
		{
			ComponentName topActivity = tasks.get(0).topActivity;
			
			if(topActivity.getPackageName().equals(cont.getPackageName()))
			{
				return true;
			}
		}
		
		return false;
	}
	
	public void registerReceiver(BroadcastReceiver messageReceiver)
	{
		PushNotification	.instance()
							.DebugLog(TAG + "register BroadcastReceiver");
		
		// The receiver is registered with the system first and then recorded, so onDestroy can
		// unregister it.
		context.registerReceiver(messageReceiver, new IntentFilter(IGGGCMPushNotification.NOTIFICATION_ACTION));
		
		if(registeredMessageReceivers == null)
		{
			Log	.e(TAG,
					"init registeredMessageReceivers");
			
			registeredMessageReceivers = new ArrayList<BroadcastReceiver>();
		}
		
		registeredMessageReceivers.add(messageReceiver);
	}
	
	private void sendBroadcast(String message)
	{
		// The registration result travels as a string extra. Its value is
		// GCM_REGISTERED_SUCCESS_INFO or GCM_REGISTERED_FAIL_INFO.
		Intent intent = new Intent(NOTIFICATION_ACTION);
		intent.putExtra(BROADCAST_EXTRA_KEY, message);
		context.sendBroadcast(intent);
	}
}
