/*
 * Every call here is forwarded to the shared IGGGCMPushNotification object, which is the only
 * IIGGPushNotification this class returns.
 */
package com.ixsafen;

public class IGGPushNotification {

	public static IIGGPushNotification sharedInstance() {
		return getCurrent();
	}

	public static IIGGPushNotification getCurrent() {
		return IGGGCMPushNotification.sharedInstance();
	}

	public boolean isSupported() {
		return getCurrent().isSupported();
	}

	public IIGGPushNotification initialize() {
		return getCurrent().initialize();
	}

	public void uninitialize() {
		getCurrent().uninitialize();
	}
}
