// Stand-in for the Baidu Map SDK's com.baidu.mapapi.BMapManager (the SDK and its key check service
// can't be had). init only keeps the key; positions come from the framework's LocationManager.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	private Context context;
	private String key;

	public BMapManager(Context context) {
		this.context = context;
	}

	/** Keeps the key; the listener (MKGeneralListener in the SDK) is not called. */
	public boolean init(String strKey, Object listener) {
		this.key = strKey;
		// True for any key, null included; the SDK verifies the key online.
		return true;
	}
}
