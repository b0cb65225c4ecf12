/*
 * Static fields that hold the app version and device identifier, shared across the process by
 * whatever code sets or reads them.
 */
package com.ralvaro.dmvc.url;

public class ServerCredentials {
	
	public static String appVersion;
	public static String deviceId;

}
