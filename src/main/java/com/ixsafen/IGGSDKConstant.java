package com.ixsafen;

/**
 * A set of constant values for IGG SDK
 */
public class IGGSDKConstant
{
	/**
	 * 
	 * @brief Describes the available login types IGG SDK currently supports.
	 *
	 */
	public enum IGGLoginType
	{
		/**
		 * No user is logged in
		 */
		NONE,
		
		/**
		 * Guest account
		 */
		GUEST,
		
		/**
		 * Google Play Service
		 */
		GOOGLE_PLAY;
	}
	
	public enum IGGPlatform
	{
		IGG,
		M176;
	}

	/**
	 * The format to be used to read the IGGAppConfig.cfg file from the app
	 * bundle.
	 */
	public enum IGGAppConfigContentFormat
	{
		/**
		 * Default content format: IGG-SDK (internally) first tries to
		 * read IGGAppConfig.json, if that's not there, reads
		 * IGGAppConfig.xml.
		 */
		DEFAULT,
		
		JSON,
		XML;
	}

	/**
	 * The server node an incident is filed with.
	 */
	public enum IGGIDC
	{
		MAIN,
		BACKUP;
	}

	/**
	 * The mobile message state the IGG SDK currently supports.
	 */
	public enum IGGMobileDeviceMessageState
	{
		/**
		 * The message arrive via a offline way, and this offline message
		 * haven't been read.
		 */
		OFFLINE_ARRIVAL,


		/**
		 * The message has been read via a offline way.
		 */
		OFFLINE_READ,

		/**
		 * The message arrived via an online way, and this online message
		 * haven't been read.
		 */
		ONLINE_ARRIVAL;
	}


	///config filename

	public static final String 		SHARE_GCMINFO_FILE = "GCMInfo_file";
	
	/**
	 * Payloads of the registration broadcast, read under BROADCAST_EXTRA_KEY. The registration id
	 * and appVersion are kept in the storage file named above.
	 */
	public static final String		GCM_REGISTERED_SUCCESS_INFO = "IGGSDKConstant.GCM_REGISTERED_SUCCESS_INFO";

	public static final String 		GCM_REGISTERED_FAIL_INFO = "IGGSDKConstant.GCM_REGISTERED_FAIL_INFO";

	/**
	 * Intent extras read by onMessage. The m_qid value is sent back as qid when marking the
	 * message.
	 */
	public static final String 		MESSAGE_CONTENT_KEY = "msg";

	public static final String		MESSAGE_ID_KEY	= "m_qid";
	
	//============================ Key of Node in Json Object ================================//
	
	public static final String		SUCCESS_NODE_KEY = "success";
	
	/**
	 * Together these form the response path result.return.success, and result.return.types for
	 * message types.
	 */
	public static final String 		RESULT_NODE_KEY	= "result";
	
	public static final String 		RETURN_NODE_KEY	= "return";
	
	public static final String 		TYPES_NODE_KEY = "types";
}
