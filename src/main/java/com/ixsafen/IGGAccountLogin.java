/*
 * Logs a player in through a Google account in two stages. The LoginListener overload runs on an
 * AsyncTask: it checks that Google Play services is available, fetches an OAuth2 token for the
 * account, and reports either the token or an error text. The SwitchLoginListener overload wraps
 * it, posts the token with the game id and email to the login CGI, and on success builds an
 * IGGAccountSession and stores it in IGGAccountSession.currentSession before notifying its
 * listener. Both listeners are called from the background thread.
 */
package com.ixsafen;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.syvitia.sdk.account.IGGAccountSession;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class IGGAccountLogin extends IGGService {


	public static final String TAG = "IGGLogin";

	
	/**
	 * In seconds: 30 * 24 * 60 * 60 = 2,592,000.
	 */
	public static int ACCESS_KEY_EXPIRED_IN = 30*24*60*60;// Default 30 days
	
	
	/**
	 * On success the second argument carries the Google token; on failure it carries an error text
	 * that may be empty or null.
	 */
	public interface LoginListener {
		  void onLoginFinished(boolean success, String error);
	}
	
	/**
	 * The IGG session of a switch login, or null when the login failed.
	 */
	public interface SwitchLoginListener {
		void onSwitchLoginFinished(IGGAccountSession session, boolean isFirstAuthorize);
	}

	/**
	 * Logs in to the IGG account of a Google account: its token, then the login on the cgi server,
	 * whose session becomes the current one. Where consent is needed nothing is reported.
	 */
	public void loginWithGooglePlay(final String account, final Activity activity, final SwitchLoginListener listener) {
		loginWithGooglePlay(account, activity, new LoginListener() {
			@Override
			public void onLoginFinished(boolean success, String token) {
				// A failed token fetch ends here with a null session, and the error text is not
				// passed on.
				if (!success) {
					listener.onSwitchLoginFinished(null, false);
					return;
				}
				// Body of the login CGI call: the game id, the Google account name as email, and
				// the token just obtained.
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("g_id", IGGSDK.sharedInstance().getGameId());
				params.put("email", account);
				params.put("token", token);
				CGIRequest(IGGURLHelper.getCGIURL("/api/login_google.php"), params, new CGIRequestListener() {
					@Override
					public void onCGIRequestFinished(IGGError error, JSONObject result, String responseString) {
						// Either a reported error or an unparsed response counts as failure.
						if (error.isOccurred() || result == null) {
							listener.onSwitchLoginFinished(null, false);
							return;
						}
						HashMap<String, String> extra = new HashMap<String, String>();
						extra.put("email", account);
						// optString gives an empty string for missing keys, so has_bind is true
						// only for the exact value "1". This replaces the shared current session,
						// and isFirstAuthorize is always false on this path.
						IGGAccountSession.currentSession = new IGGAccountSession(result.optString("iggid"), result.optString("access_key"),
								IGGSDKConstant.IGGLoginType.GOOGLE_PLAY, extra, result.optString("has_bind").equals("1"));
						listener.onSwitchLoginFinished(IGGAccountSession.currentSession, false);
					}
				});
			}
		});
	}

	/**
	 * 通过Google Play登录
	 */
	public void loginWithGooglePlay(final String account, final Activity activity, final LoginListener listener) {
		
		
		// GoogleAuthUtil.getToken blocks on the network and must not run on the main thread, so
		// every step runs in doInBackground, including the listener calls.
		AsyncTask<Object, Integer, Object> task = new AsyncTask<Object, Integer, Object>() {  
			  
            @Override  
            protected Object doInBackground(Object... params) {  
                // The "oauth2:" prefix is followed by two space-separated scope URLs, which is the
                // form getToken expects.
                String scope = "oauth2:https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.profile";
                
                try {  
                	
                	int errcode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getApplicationContext());
                	// Any code other than SUCCESS skips the token fetch and reports failure.
                	if(errcode!=ConnectionResult.SUCCESS){
                		PushNotification.instance().DebugLog("GooglePlayServices is not Availability");
                		String strError = "";
                		// Codes not listed fall to default and leave the message empty, so an
                		// unknown code yields onLoginFinished(false, "").
                		switch(errcode){
                		case ConnectionResult.SERVICE_MISSING:
                			strError = "Google Play services is missing on this device.";
                			break;
                		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                			strError = "The installed version of Google Play services is out of date on this device. ";
                			break;
                		case ConnectionResult.SERVICE_DISABLED:
                			strError = "The installed version of Google Play services has been disabled on this device.";
                			break;
                		case ConnectionResult.SIGN_IN_REQUIRED:
                			strError = "The client attempted to connect to the service but the user is not signed in.";
                			break;
                		case ConnectionResult.NETWORK_ERROR:
                			strError = "A network error occurred. Retrying should resolve the problem.";
                			break;
                		case ConnectionResult.SERVICE_INVALID:
                			strError = "The version of the Google Play services installed on this device is not authentic.";
                			break;
                		case ConnectionResult.TIMEOUT:
                			strError = "The timeout was exceeded while waiting for the connection to complete. ";
                			break;
                		case ConnectionResult.INTERRUPTED:
                			strError = "An interrupt occurred while waiting for the connection complete.";
                			break;
                		case ConnectionResult.API_UNAVAILABLE:
                			strError = "The API will not work on this device, and updating Google Play services will not likely solve the problem.";
                			break;
                		default:
                			break;
                		}
                		listener.onLoginFinished(false, strError);
                	}else{
                		PushNotification.instance().DebugLog("loginWithGooglePlay"+ account + scope+activity.getApplicationContext());

    					String token = GoogleAuthUtil.getToken(activity.getApplicationContext(), account, scope);
    					
    					PushNotification.instance().DebugLog("loginWithGooglePlayget google play account token obtained");
    					// Clears the token from the local cache so the next getToken call fetches
    					// a new one; the value already held is still passed on.
    					GoogleAuthUtil.invalidateToken(activity.getApplicationContext(), token);
    					PushNotification.instance().DebugLog("loginWithGooglePlayGoogleAuthUtil.invalidateToken done");
                		
                		listener.onLoginFinished(true, token);
                	}
                	
                } catch (GooglePlayServicesAvailabilityException playEx) {
                	// Catch order matters here. This type extends UserRecoverableAuthException,
                	// which extends GoogleAuthException, so listing the broader one first would
                	// not compile.
                	PushNotification.instance().DebugLog("GooglePlayServicesAvailabilityExceptionGooglePlayServicesAvailabilityException: " + playEx.getMessage());
                    listener.onLoginFinished(false, playEx.getMessage());
                    
                } catch (UserRecoverableAuthException userAuthEx) {  
                	// Start the user recoverable action through the proxy activity
                	PushNotification.instance().DebugLog("UserRecoverableAuthException parent:" + userAuthEx.getMessage()+"1001");  
                	Intent baseIntent = userAuthEx.getIntent();  
                	
                	// The consent intent reaches ReauthorizationProxy through a static setter,
                	// because the Intent that starts the proxy carries no extras.
                	ReauthorizationProxy.SetReauthorizationIntent(baseIntent);
        			Intent proxyActivity = new Intent(activity, ReauthorizationProxy.class);
        			
                	// The outcome returns to the given activity's onActivityResult with request
                	// code 1001.
                	activity.startActivityForResult(proxyActivity, 1001);
                	
                } catch (GoogleAuthException fatalAuthEx) {  
                	PushNotification.instance().DebugLog("GoogleAuthExceptionGoogleAuthException: " + fatalAuthEx.getMessage());
                    listener.onLoginFinished(false, fatalAuthEx.getMessage());
                	
                } catch (IOException ex) {
                	PushNotification.instance().DebugLog("IOExceptionIOException: " + ex.getMessage());
                    listener.onLoginFinished(false, ex.getMessage());
                } catch(Exception e){
                	// This is the last resort for any other exception, such as a runtime error
                	// from the calls above; getMessage may be null here.
                	PushNotification.instance().DebugLog("ExceptionIOException: " + e.getMessage());
                    listener.onLoginFinished(false, e.getMessage());
                }
                
            	// No result is used and onPostExecute is not overridden, so all reporting happened
            	// above.
            	return null;
                
            }

        }; 
        
        // The single null parameter is never read.
        task.execute((Object) null);
	 
	}
}
