package com.ralvaro.dmvc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	/**
	 * Returns whether the active network is connected.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// null means there is no default network, which counts as not connected.
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the type of the first connected or connecting MOBILE, WIFI or ETHERNET network, else TYPE_DUMMY.
	 */
	public static int getActiveNetworkType(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The order of the checks sets priority, so a device with both mobile and wifi active
		// reports mobile.
		try {
			// getNetworkInfo returns null for types the device lacks; the caught exception moves
			// on to the next type.
			if (connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting()) {
				return ConnectivityManager.TYPE_MOBILE;
			}
		} catch (NullPointerException e) {
				// connection is null
		}
		try {
			if (connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()) {
				return ConnectivityManager.TYPE_WIFI;
			}
		} catch (NullPointerException e) {
			// connection is null
		}
		try {
			if (connMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET).isConnectedOrConnecting()) {
				return ConnectivityManager.TYPE_ETHERNET;
			}
		} catch (NullPointerException e) {
			// connection is null
		}
		
		return ConnectivityManager.TYPE_DUMMY; // none of the above is connected
	}
}
