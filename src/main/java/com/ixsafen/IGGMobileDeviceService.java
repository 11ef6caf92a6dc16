package com.ixsafen;

import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thin wrappers over the IGG device endpoints. Each one builds form params, posts or gets through
 * IGGService, and hands the IGGError to a listener.
 */
public class IGGMobileDeviceService extends IGGService
{
	/**
	 * q_status values sent by markMessage. onMessage picks "5" or "2" by whether the app is in the
	 * foreground, and onMessageRead sends "4".
	 */
	public static final String MESSAGE_STATE_OFFLINE_ARRIVAL= "2";
	public static final String MESSAGE_STATE_OFFLINE_READ = "4";
	public static final String MESSAGE_STATE_ONLINE_ARRIVAL = "5";
	
	/**
	 * d_regid identifies the current registration and new_regid its replacement. Language, status
	 * and mute fields are always sent empty.
	 */
	public void updateRegisterDevice(IGGMobileDeviceInfo deviceInfo, String new_regid, String status, final DeviceRegistrationListener listener)
	{
		String URL = IGGURLHelper.getDeviceRegisterAPI("/api/set_device.php");
		
		HashMap<String, String> params = new HashMap<String, String>();
		params	.put("d_regid",
				deviceInfo.getD_regid());
		
		params	.put("g_id",
				IGGSDK	.sharedInstance()
						.getGameId()
						.toString());
		params	.put("tz_timezone",
				String.valueOf(DeviceUtil.getTimeZoneOffset()));
		
		// Locale.US keeps the upper-casing of the country code independent of the device's locale
		// rules.
		params	.put("d_country",
				DeviceUtil	.getCountryCode(IGGSDK	.sharedInstance()
												.getContext())
							.toUpperCase(Locale.US));
		
		params	.put("d_language",
				"");
		
		params	.put("new_regid",
				new_regid); //new_regid
		
		params	.put("d_status",
				"");
		
		params	.put("d_mute_start",
				"");
		
		params	.put("d_mute_end",
				"");
		
		super	.postRequest(URL,
				params,
				new GeneralRequestListener()
				{
					
					@Override
					public void onGeneralRequestFinished(IGGError error, Integer statusCode, String responseString)
					{
						// Only the error is forwarded. The status code and response body are
						// dropped.
						listener.onDeviceRegistrationFinished(error);
					}
				});
	}
	
	/**
	 * last_login_time is the current time in milliseconds since the epoch.
	 */
	public void updateUser(String mt_ids, final UpdateUserListener listener)
	{
		String URL = IGGURLHelper.getDeviceRegisterAPI("/api/set_user.php");
		
		HashMap<String, String> params = new HashMap<String, String>();
		params	.put("iggid",
				IGGSDK	.sharedInstance()
						.getIggid()); //iggid
		
		params	.put("g_id",
				IGGSDK	.sharedInstance()
						.getGameId()
						.toString()); //g_id
		
		params	.put("nickname",
				IGGSDK	.sharedInstance()
						.getIggid()); //nickname
		
		params	.put("last_login_time",
				Long.toString(System.currentTimeMillis())); //last_login_time
		
		params	.put("mt_ids",
				mt_ids);
		
		super	.postRequest(URL,
				params,
				new GeneralRequestListener()
				{
					
					@Override
					public void onGeneralRequestFinished(IGGError error, Integer statusCode, String responseString)
					{
						listener.onUpdateUserListenerFinished(error);
					}
				});
	}
	
	/**
	 * Callback method for updateUser
	 */
	public interface UpdateUserListener
	{
		public void onUpdateUserListenerFinished(IGGError error);
	}
	
	/**
	 * List of message types the device could receive. 
	 * Example: ["1", "22", "33", "44", "55", "66", ...]
	 * @param listener
	 */
	public void loadMessageTypes(final MessageTypesListener listener)
	{
		// The game id goes in the query string, e.g. base "X/api/get_msg_type.php" with game id 7
		// gives "X/api/get_msg_type.php?g_id=7".
		String URL = String.format(	"%s?g_id=%s",
									IGGURLHelper.getDeviceRegisterAPI("/api/get_msg_type.php"),
									IGGSDK	.sharedInstance()
											.getGameId());
		
		super.getRequest(URL,
							null,
							new GeneralRequestListener()
							{
								
								@Override
								public void onGeneralRequestFinished(IGGError error, Integer statusCode, String responseString)
								{
									// The body must be JSON followed by exactly 32 trailing
									// characters, which are cut before parsing. For example, a
									// 100-character response parses its first 68 characters. A
									// failed request or a response shorter than 32 characters gets
									// the error, or a remoteError, with null types.
									if(responseString == null || responseString.length() < 32)
									{
										listener.onMessageTypesLoadFinished(error.isOccurred() ? error : IGGError.remoteError(null), null);
										return;
									}
									String rawJSON = responseString.substring(0, responseString.length() - 32);
									
									JSONObject jsonObject = null;
									
									try
									{
										jsonObject = new JSONObject(rawJSON);
										
										String errCode = jsonObject.getString("errCode");
										
										// The types are delivered only when errCode is "0",
										// result.return.success is "1" and the types array is
										// non-empty. Every other case reports a businessError with
										// null types.
										if(errCode != null && errCode.equals("0"))
										{
											JSONObject returnObject = jsonObject.getJSONObject(IGGSDKConstant.RESULT_NODE_KEY)
																				.getJSONObject(IGGSDKConstant.RETURN_NODE_KEY);
											String res = returnObject.getString(IGGSDKConstant.SUCCESS_NODE_KEY);
											
											if(res != null && res.equals("1"))
											{
												JSONArray jsonArray = returnObject.getJSONArray(IGGSDKConstant.TYPES_NODE_KEY);
												
												if(jsonArray != null && jsonArray.length() != 0)
												{
													int length = jsonArray.length();
													String[] typesArray = new String[length];

													for(int i = 0; i < length; i++)
														typesArray[i] = jsonArray.getString(i);
													
													listener.onMessageTypesLoadFinished(error, typesArray);
												}
												else
													listener.onMessageTypesLoadFinished(IGGError.businessError(null),
																						null);
											}
											else
												listener.onMessageTypesLoadFinished(IGGError.businessError(null),
																					null);
										}
										else
											listener.onMessageTypesLoadFinished(IGGError.businessError(null),
																				null);
									}
									catch(JSONException e)
									{
										listener.onMessageTypesLoadFinished(IGGError.businessError(e), null);
										e.printStackTrace();
									}
								}
							});
	}
	
	/**
	 * Callback method for loadMessageTypes
	 */
	public interface MessageTypesListener
	{
		/**
		 * At the end of a loadMessageTypes operation this method will get
		 * called with an array of message types the device is allowed to
		 * receive. If the message types couldn't be loaded,
		 * <messageTypes> will be null and <error> will contain more
		 * information on the error that occurred.
		 * 
		 * @param error
		 * @param messageTypes 
		 * Example: ["1", "22", "33", "44", "55", "66", ...]
		 */
		public void onMessageTypesLoadFinished(IGGError error, String[] messageTypes);
	}
	
	/**
	 * Register the (mobile) device with IGG-SDK for PUSH notification
	 * purposes.
	 * 
	 * @param regId GCM Registration ID
	 * @param listener
	 */
	public void registerDevice( String regId, final DeviceRegistrationListener listener)
	{
		// d_type is sent as the fixed value "3". nickname carries the iggid. The IMEI and MAC
		// address come from DeviceUtil.
		String URL = IGGURLHelper.getDeviceRegisterAPI("/api/register_device.php");
		
		HashMap<String, String> params = new HashMap<String, String>();
		params	.put("d_type",
				"3");
		
		Log	.i("Unity",
				"registerDevice regid:" + regId);
		
		Log	.i("Unity",
				"registerDevice getIggid:" + IGGSDK.sharedInstance().getIggid());
		
		Log	.i("Unity",
				"registerDevice getGameId:" + IGGSDK.sharedInstance().getGameId().toString());
		
		params	.put("iggid",
				IGGSDK	.sharedInstance()
						.getIggid());
		
		params	.put("g_id",
				IGGSDK	.sharedInstance()
						.getGameId()
						.toString());
		
		params	.put("d_regid",
				regId); //d_regid
		
		params	.put("tz_timezone",
				String.valueOf(DeviceUtil.getTimeZoneOffset()));
		
		Log	.i("Unity",
				"tz_timezone:" + DeviceUtil.getTimeZoneOffset());
		
		params	.put("d_country",
				DeviceUtil	.getCountryCode(IGGSDK	.sharedInstance()
												.getContext())
							.toUpperCase(Locale.US));
		
		Log	.i("Unity",
				"d_country:" + DeviceUtil	.getCountryCode(IGGSDK	.sharedInstance()
																	.getContext())
										.toUpperCase(Locale.US));
		
		params	.put("nickname",
				IGGSDK	.sharedInstance()
						.getIggid());
		
		params	.put("getIMEI",
				DeviceUtil.getIMEI(IGGSDK.sharedInstance().getContext()));
		
		params	.put("d_wifi_address",
				DeviceUtil.getLocalMacAddress(IGGSDK.sharedInstance().getContext()));
		
		super	.postRequest(URL,
				params,
				new GeneralRequestListener()
				{
					
					public void onGeneralRequestFinished(IGGError error, Integer statusCode, String responseString)
					{
						listener.onDeviceRegistrationFinished(error);
					}
				});
	}
	
	/**
	 * Sends only the game id and the registration id.
	 */
	public void unregisterDevice(String regId, final DeviceRegistrationListener listener)
	{
		//unregister device, input gameid and reg id
		String URL = IGGURLHelper.getDeviceRegisterAPI("/api/unregister_device.php");
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		params	.put("g_id",
				IGGSDK	.sharedInstance()
						.getGameId());
		
		params	.put("d_regid",
				regId);
		
		super	.postRequest(URL,
				params,
				new GeneralRequestListener()
				{
					
					public void onGeneralRequestFinished(IGGError error, Integer statusCode, String responseString)
					{
						listener.onDeviceRegistrationFinished(error);
					}
				});
	}
	
	/**
	 * Callback method for registerDevice, unregisterDevice
	 */
	public interface DeviceRegistrationListener
	{
		/**
		 * At the end of a registerDevice or unregisterDevice operation
		 * this method will get called with the result of the
		 * registration oder unregistration operation. At that moment in
		 * time <error> will contain more information if the the
		 * registration/unregistration was successful or not.
		 * 
		 * @param error 
		 * Returns information about whether the (un)registration was
		 * successful or not.
		 */
		public void onDeviceRegistrationFinished(IGGError error);
	}
	
	/**
	 * The listener gets true only when errCode is "0" and result.return.success is "1". It gets
	 * false for any other values.
	 */
	public void markMessage(String messageId, String messageState, final messageMarkingListener listener)
	{
		//send the new state of the message, input message id and state
		String URL = IGGURLHelper.getDeviceRegisterAPI("/api/set_msg_opened.php");
		
		Log.i(TAG, String.format("Mark state of message %s with %s", messageId, messageState));
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("qid", messageId);
		params.put("q_status", messageState);
		
		super	.postRequest(URL,
				params,
				new GeneralRequestListener()
				{
					
					public void onGeneralRequestFinished(IGGError error, Integer statusCode, String responseString)
					{
						try
						{
							Log.i(TAG, "====================" +responseString);
							// A response that is not JSON, or that lacks one of the nodes, throws.
							// The listener then gets false.
							JSONObject jsonObject = new JSONObject(responseString);


							if(jsonObject.getString("errCode").equals("0"))
							{
								if(jsonObject.getJSONObject(IGGSDKConstant.RESULT_NODE_KEY)
											.getJSONObject(IGGSDKConstant.RETURN_NODE_KEY)
											.getString(IGGSDKConstant.SUCCESS_NODE_KEY)
											.equals("1"))
									listener.onMessageMarkingFinished(error, true);
								else
									listener.onMessageMarkingFinished(error, false);
							}
							else
								listener.onMessageMarkingFinished(error, false);
						}
						catch(Exception e)
						{
							e.printStackTrace();
							listener.onMessageMarkingFinished(error, false);
						}
					}
				});
	}


	/**
	 * Callback method for markMessage
	 */
	public interface messageMarkingListener
	{
		/**
		 * At the end of a markMessage operation this method will get
		 * called with whether the state of the message was updated.
		 * @param isUpdateSuccessful the update status
		 *
		 */
		public void onMessageMarkingFinished(IGGError error, boolean isUpdateSuccessful);
	}
	
	/**
	 * Callback with a title and a content.
	 */
	public interface DeviceListener
	{
		/**
		 * @param title
		 * @param content
		 */
		public void onSuccessListener(String title, String content);
	}
}
