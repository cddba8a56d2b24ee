package com.dorratra.msbgweather;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	/**
	 * True when the device has an active network that is connected.
	 */
	public boolean CheckConnectivity(Context context){
		ConnectivityManager cm=(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info=cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline instead of failing.
		return info!=null && info.isConnected();
	}
}
