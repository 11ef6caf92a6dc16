/*
 * Bridges a Unity game to Android features. It finds UnityPlayer by reflection, reads its
 * currentActivity field, and calls UnitySendMessage so that results reach the game object named by
 * MessageId. Most public entry points post their work to the main looper after a 1000 ms delay,
 * then open Play Store links, show a Google account picker, start IGGAccountLogin logins, change
 * the screen timeout, or edit launcher shortcuts. Login state is shared through LoginType and
 * emailSelected: an entry point sets both, the login listener resets LoginType to "0", and
 * onActivityResult with request 1001 reads them to retry. One instance is created lazily by
 * instance(), and the static hooks reach its state through it.
 */
package com.ixsafen;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.android.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Work that finishes asynchronously reports back as named Unity events through SendMessageToUnity
 * rather than through return values.
 */
public class PushNotification 
{
	/**
	 * Set on the first call to instance(); the static onNewIntent and onActivityResult reach
	 * per-instance state only through this field.
	 */
	private static PushNotification _instance;
	/**
	 * Written only by onNewIntent.
	 */
	private Intent _lastIntent;

	/**
	 * Account name passed to loginWithGooglePlay; the three login entry points set it before their
	 * posted login runs, and onActivityResult reuses it for a retry.
	 */
	private String emailSelected;
	
	// 推送消息编号生成
	private AtomicInteger _messageIdMaker = new AtomicInteger();

	// unity发送消息名称
	private  String MessageId = "PushNotification";
	// 是否点击了谷歌平台登陆(1:google account login ,2:googleplay binding)
	private  String LoginType = "0";

    // 是否启动Log打印
    private static boolean _isAppPrintLog = false;
	
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_GCM_SENDER_ID = "sender_id";
	
	/**
	 * The three reflection handles stay null if the constructor's lookup fails at or before their
	 * step; UnitySendMessage then drops every message, and getActivity falls back to _activity.
	 */
	protected Class<?> _unityPlayerClass;
	protected Field _unityPlayerActivityField;
	protected LinearLayout _layout;
	private Method _unitySendMessageMethod;
    /**
     * Fallback returned by getActivity when the reflected field is missing or cannot be read.
     */
    public static Activity _activity;
	
	// is the app running and in the foreground
	private static boolean _isAppInForeground;
	
	/**
	 * Cached by prefsInstance on first use.
	 */
	private SharedPreferences _prefs;
	protected final static String MANAGER_NAME = "GoogleCloudMessagingManager";
	
	/**
	 * Resolves the class, then the field, then the method; if a step throws, the later handles
	 * stay null. It then gives the activity's Application to IGGSDK, which IsAppInstalled and
	 * getLocalRegisteredEmails read back as their context.
	 */
	public PushNotification()
	{
		try 
		{
            _isAppPrintLog = false;
			_unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
			_unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
			_unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
            // If no activity is available here, the next line throws and the generic catch handles
            // it, so IGGSDK gets no context.
            _pActivity = getActivity();

            IGGSDK.sharedInstance().setContext(_pActivity.getApplication());

        } 
		catch (ClassNotFoundException e) 
		{
			// If the class lookup failed, _unitySendMessageMethod is still null, so this debug
			// message is dropped silently.
			DebugLog("error , could not find UnityPlayer class: " + e.getMessage()); 
		} 
		catch (NoSuchFieldException e) 
		{
			DebugLog("error ,could not find currentActivity field: " + e.getMessage()); 
		} 
		catch (Exception e)
		{
			DebugLog("error ,unkown exception occurred locating getActivity(): " + e.getMessage()); 
		}
       
	}

    /**
     * pString is parsed as a URI and viewed on the main thread after 1 s. It reports "true" as
     * RateGooglePlayApplicationSucceeded, or shows a toast and reports "false" when no app can
     * handle the URI.
     */
    public void RateGooglePlayApplication(final String pString) {
        DebugLog("rate googleplay application:" + pString);
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            public void run() {
                Uri uri = Uri.parse(pString);
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    getActivity().startActivity(myAppLinkToMarket);
                    DebugLog("RateGooglePlayApplication！");
                    SendMessageToUnity("RateGooglePlayApplicationSucceeded", "true");
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity().getApplicationContext(), " unable to find market app", Toast.LENGTH_LONG).show();
                    SendMessageToUnity("RateGooglePlayApplicationSucceeded", "false");
                }
            }
        };
        mainHandler.postDelayed(myRunnable, 1000);

    }

    /**
     * Tries to view pString. On any exception it views the Play Store details page for a fixed
     * package in a new task instead. No result is sent to Unity.
     */
    public void OpenGooglePlayStoreUrl(final String pString) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            public void run() {

                String my_package_name = "com.syvitia.android.clashofgangs_en";
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(pString));

                try {
                    // A new intent is started here, so the one built above is used only in the
                    // fallback, where its data is replaced.
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(pString)));
                } catch (Exception e){
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + my_package_name);// Google play的URL
                    intent.setData(uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET|
                            Intent.FLAG_ACTIVITY_NEW_TASK);//语句是程序寻找一个任务，没有的话如果该任务不存在的话,就创建一个
                    getActivity().startActivity(intent);
                }
			}
        };
        mainHandler.postDelayed(myRunnable, 1000);

    }


    /**
     * Codes 0 to 5 map to 15 s, 30 s, 1, 2, 10 and 30 minutes. Any other value counts as seconds,
     * so 7 gives 7000 ms. The value is written to the system-wide setting, which needs permission
     * to modify system settings.
     */
    public void SetScreenTimeOut(final int pTime) {
        int mTime = 1000;
        switch (pTime) {
            case 0:
                mTime = 1000 * 15;
                break;
            case 1:
                mTime = 1000 * 30;
                break;
            case 2:
                mTime = 1000 * 60;
                break;
            case 3:
                mTime = 1000 * 60 * 2;
                break;
            case 4:
                mTime = 1000 * 60 * 10;
                break;
            case 5:
                mTime = 1000 * 60 * 30;
                break;
            default:
                // A pTime above 2147483 overflows the int product.
                mTime = 1000 * pTime;
        }
        Settings.System.putInt(getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, mTime);
    }



    public void Init()
    {
    }
    /**
     * Gives the device register id held by IGGSDK.
     */
    public String GetID()
    {
        return IGGSDK.sharedInstance().getDeviceRegisterId();
    }

    /**
     * pAppUri is used as a package name. The result is true only when the package manager has an
     * entry for it, and it relies on the IGGSDK context set by the constructor.
     */
    public boolean IsAppInstalled(String pAppUri)
    {
        Context mContext = IGGSDK.sharedInstance().getContext();
        try
        {
            mContext.getPackageManager().getPackageInfo(pAppUri, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * After 1 s on the main thread, lists the device's Google accounts in a dialog. Picking one
     * starts the binding flow (LoginType "2"). With no accounts, the dialog has no items and
     * nothing happens.
     */
    public void ShowGoogleAccountLogin()
    {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            public void run() {
                final String[] names = getLocalRegisteredEmails();
                new AlertDialog.Builder(getActivity())
                        .setItems(names, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                LoginType = "2";
                                emailSelected = names[which];
                                DebugLog(emailSelected);
                                googleplayLogin();
                            }
                        })
                        .create()
                        .show();
            }
        };
        mainHandler.postDelayed(myRunnable, 1000);
    }

    /**
     * LoginType "1" marks a plain login, so a later onActivityResult with request 1001 calls this
     * method again with the same account.
     */
    public void GoogleAccountLogin(final String pAcount)
    {
        LoginType = "1";
        DebugLog("google acount login" + pAcount);
        emailSelected = pAcount;
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            public void run() {
                performSpecificLogin();
            }
        };
        mainHandler.postDelayed(myRunnable, 1000);

    }

    /**
     * Same as GoogleAccountLogin, but LoginType "2" routes both this run and any retry to
     * googleplayLogin.
     */
    public void GoogleAccountBindingLogin(final String pAcount)
    {
        LoginType = "2";
        DebugLog("google acount login" + pAcount);
        emailSelected = pAcount;
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            public void run() {
                googleplayLogin();
            }
        };
        mainHandler.postDelayed(myRunnable, 1000);

    }

    /**
     * Binding flow. It reports GooglePlayBindingLoginFailed or GooglePlayBindingLoginSucceeded
     * with pId as the payload.
     */
    public void googleplayLogin(){
        DebugLog("googleplayLogin ！");
        IGGAccountLogin accountLogin = new IGGAccountLogin();
        accountLogin.loginWithGooglePlay(emailSelected, getActivity(), new IGGAccountLogin.LoginListener() {
            @Override
            public void onLoginFinished(boolean pSuccessful, String pId) {
                // Resetting LoginType before reporting means a later result with request 1001 no
                // longer triggers a retry.
                LoginType = "0";
                if (!pSuccessful) {
                    DebugLog("error on login with googleplay ！");
                    SendMessageToUnity("GooglePlayBindingLoginFailed", pId);
                } else {
                    DebugLog("GoogleAccountBindingLogin！");
                    SendMessageToUnity("GooglePlayBindingLoginSucceeded", pId);
                }
            }
        });
    }


    /**
     * Plain login flow. On success it stops the push service through CloseNotification before
     * reporting GooglePlayLoginSucceeded. On failure it reports GooglePlayLoginFailed.
     */
    public void performSpecificLogin(){
        DebugLog("performSpecificLogin ！");
        IGGAccountLogin accountLogin = new IGGAccountLogin();
        accountLogin.loginWithGooglePlay(emailSelected, getActivity(), new IGGAccountLogin.LoginListener() {
            @Override
            public void onLoginFinished(boolean pSuccessful, String pId) {
                LoginType = "0";
                if (!pSuccessful) {
                    DebugLog("error on login with googleplay ！");
                    SendMessageToUnity("GooglePlayLoginFailed", pId);
                } else {
                    CloseNotification();
                    DebugLog("GooglePlayLoginSucceeded！");
                    SendMessageToUnity("GooglePlayLoginSucceeded", pId);
                }
            }
        });
    }

    /**
     * Runs r on the activity's UI thread. An exception is not rethrown: its message goes to Unity
     * as the event methodName when that is non-null, and it is always sent as a debug log.
     */
    protected void runSafelyOnUiThread(final Runnable r, final String methodName)
	{
		this.getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				try 
				{
					r.run();
				} 
				catch (Exception e) 
				{
					// send any exception back to C#!
					if (methodName != null)
						PushNotification.instance().SendMessageToUnity(methodName, e.getMessage());
					PushNotification.instance().DebugLog("Prime31Exception running command on UI thread: " + e.getMessage());
				}
			}
		});
	}
    /**
     * Acts only on request code 1001 with RESULT_OK. It replays the pending login chosen by
     * LoginType. For "0" or any other value it does nothing.
     */
    public static void onActivityResult( final int requestCode, final int resultCode, Intent intent )
    {
        if(requestCode == 1001) {
            if(resultCode == Activity.RESULT_OK)
            {
                PushNotification.instance().DebugLog( "performSpecificLogin again ......." );
                if(PushNotification.instance().LoginType == "1")
                {
                    PushNotification.instance().GoogleAccountLogin(PushNotification.instance().emailSelected);
                }
                else if(PushNotification.instance().LoginType == "2")
                {
                    PushNotification.instance().GoogleAccountBindingLogin(PushNotification.instance().emailSelected);
                }
            }
        }
    }
    /**
     * Every event goes to the game object named by MessageId, with pFunctionName as the method and
     * pContext as the payload.
     */
    private void SendMessageToUnity(String pFunctionName,String pContext) {
        UnitySendMessage(MessageId, pFunctionName, pContext);
    }

	/**
	 * The first call runs the constructor, and with it all of the reflection lookups.
	 */
	public static PushNotification instance()
	{
		if( _instance == null )
			_instance = new PushNotification();
		return _instance;
	}

	/**
	 * Nothing is written to logcat. The text is sent to Unity as the PluginDebugLog event,
	 * whatever _isAppPrintLog holds.
	 */
	public void DebugLog(String pString)
	{
        SendMessageToUnity("PluginDebugLog", pString);
	}
    /**
     * Gives the registration id held by IGGGCMPushNotification, which is separate from the IGGSDK
     * id returned by GetID.
     */
    public String GetRegisterId() {
        return IGGGCMPushNotification.sharedInstance().GetRegisterID();
    }
    
    protected Activity getActivity(){
        return getActivity(false);
    }

    /**
     * Assigned only in the constructor.
     */
    private Activity _pActivity = null;
	/**
	 * Reads UnityPlayer.currentActivity on every call and returns it even when it is null.
	 * _activity is used only when the field handle is missing or the read throws. dontLogError
	 * only suppresses the error log for a null activity.
	 */
	protected Activity getActivity( boolean dontLogError )
	{
		// since we may have more than one Activity in our Java layer, we couldn't reliably
		// store a reference to the Activity when the plugin is started so we need to grab it
		// from the root. Maybe an instance var would work better in this case...but we havent
		// set one since we are blindly handed an object by Unity and we dont want to cause a ClassCastException 
		// by casting it to UnityPlayerActivity and setting a var. The field grab from Unity is done once and then
		// cached so I think the performance hit is negligable.
		Activity activity = null;
		if( _unityPlayerActivityField != null )
		{
			try 
			{
				// get the Activity
				activity = (Activity) _unityPlayerActivityField.get( _unityPlayerClass );
				if( activity == null )
				{
					if( dontLogError == false )
						Log.e( "error","Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation" );
				}
				return activity;
			}
			catch (Exception e) {
				Log.i("error", "error getting currentActivity: " + e.getMessage() );
			}
		}
		
		// if we couldn't get it from Unity b/c that field doesnt exist (or reading it failed) use the stored one
		activity = _activity;
		
		return activity;
	}
	
	
	/**
	 * sends a message to the Unity layer. Note that this call is ignored if the Unity Java classes are not found.
	 * 
	 * @param gameObjectName
	 * @param methodName
	 * @param message
	 */
	protected void UnitySendMessage( final String gameObjectName, final String methodName, String message )
	{
		// Unity will barf if we give it a null string
		if( message == null )
			message = "";
			
		// With no resolved method, nothing is sent and no error is logged.
		if( _unitySendMessageMethod != null )
		{
			try 
			{
				// UnitySendMessage is static, so the receiver argument is null.
				_unitySendMessageMethod.invoke( null, gameObjectName, methodName, message );
			} 
			catch (IllegalArgumentException e) 
			{
				// All three failures are logged and swallowed, so callers never see them.
				Log.i("error","could not find UnitySendMessage method: " + e.getMessage());
			} 
			catch (IllegalAccessException e) 
			{
				Log.i("error","could not find UnitySendMessage method: " + e.getMessage());
			} 
			catch (InvocationTargetException e) 
			{
				Log.i("error","could not find UnitySendMessage method: " + e.getMessage());
			}
			
		}
	}
	

	/**
	 * convenience method that simply returns true if we are in an active state
	 * 
	 * @return
	 */
	protected boolean isActivityAlive()
	{
		// True exactly when getActivity returns a non-null activity.
		try
		{
			if( getActivity( false ) != null )
				return true;
		}
		catch( Exception e )
		{
			DebugLog( "Activity is null so we are not running currently" );
		}
		
		return false;
	}
	
	/**
	 * _isAppInForeground is written only by these four hooks: start and resume set it, and stop
	 * and pause clear it.
	 */
	public static void onStart()
	{
		_isAppInForeground = true;
	}
	
	public static void onResume()
	{
		_isAppInForeground = true;
	}
	
	public static void onStop()
	{
		_isAppInForeground = false;
	}
	
	public static void onPause()
	{
		_isAppInForeground = false;
	}
	
	/**
	 * Creates the singleton if needed, so the intent is kept even before any other call.
	 */
	public static void onNewIntent( Intent intent )
	{
		Log.i( "error","got new intent: " + intent );
		instance()._lastIntent = intent;
	}
	
	
	/**
	 * Gets the application's SharedPreferences
	 */
	private SharedPreferences prefsInstance()
	{
		// Opens a private preferences file named after this class. The first call needs a live
		// activity.
		if( _prefs == null )
			_prefs = getActivity().getSharedPreferences( PushNotification.class.getSimpleName(), Context.MODE_PRIVATE );
		
		return _prefs;
	}

    //开启或关闭推送服务
    public void OpenNotification() {
        DebugLog("OpenNotification11s");
        // Starts the push service of IGGPushNotification.getCurrent(). CloseNotification stops it,
        // and performSpecificLogin also calls CloseNotification after a successful login.
        IGGPushNotification.getCurrent().initialize();
    }
    public void CloseNotification() {
        DebugLog("CloseNotification");
        IGGPushNotification.getCurrent().uninitialize();
    }

    public void onNotificationDestroy() {
        IGGPushNotification.getCurrent().onDestroy();
    }

    /**
     * Returns the names of accounts of type "com.google", in AccountManager order. It returns an
     * empty array when there are none.
     */
    public String[] getLocalRegisteredEmails() {
        final AccountManager accountManager = AccountManager.get(IGGSDK.sharedInstance().getContext());

        // Use com.google to query for Google account type
        final Account[] accounts = accountManager.getAccountsByType("com.google");

        final String[] names = new String[accounts.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = accounts[i].name;
        }
        return names;
    }

    //Unity传参初始化IGG信息
    public void InitIggid(String StrIggId,String mGameId,String mGameName,String strSessionKey,boolean bIsPrintLog) {

        // Stores the log flag and pushes the ids, name and secret key into the IGGSDK singleton.
        // The payment key and sender id are fixed literals, not taken from the arguments.
        _isAppPrintLog = bIsPrintLog;
        IGGSDK iggsdk = IGGSDK.sharedInstance();
        iggsdk.setIggId(StrIggId);
        iggsdk.setGameId(mGameId);
        iggsdk.setGameName(mGameName);
        iggsdk.setSecretKey(strSessionKey);
        iggsdk.setPaymentKey("YOUR_PLAY_LICENSE_KEY");
        iggsdk.setGCMSenderId("YOUR_GCM_SENDER_ID");


        DebugLog("Init pushnotification successful!");
    }

    /**
     * When pForceUpdate is true, it first removes the old shortcut and ignores any error. It then
     * broadcasts an install request whose target relaunches the current activity class with the
     * app icon.
     */
    public void addShortcut(String pName, boolean pForceUpdate) {
        DebugLog("it will create shortcut!" + pForceUpdate);
		//如果存在先删除
        if (pForceUpdate) {
            try {
                // delShortcut matches by the IGGSDK game name, not pName, so a shortcut named
                // otherwise is not removed first.
                delShortcut();
            } catch (Exception e) {
            }
        }

        Intent addShortCutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, pName);

        // 不允许重复创建
        addShortCutIntent.putExtra("duplicate", false);

        // 快捷方式的图标
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(getActivity().getApplicationContext(), R.drawable.app_icon);
        addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setClass(getActivity(), getActivity().getClass());

        addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, mainIntent);
        getActivity().sendBroadcast(addShortCutIntent);

    }
    /**
     * Broadcasts an uninstall request whose name and launcher intent must match the installed
     * shortcut for the launcher to remove it.
     */
    public void delShortcut() {
        Context mContext = getActivity().getApplicationContext();
        String pName = IGGSDK.sharedInstance().getGameName();
        Intent shortcutIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, pName);
        Intent intent = new Intent(mContext, getActivity().getClass());
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

        mContext.sendBroadcast(shortcutIntent);

    }
    /**
     * The device model string from Build.MODEL.
     */
    public String getDeviceName() {
        return Build.MODEL;
    }
    /**
     * The platform API level of the running device.
     */
    public int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }
}
