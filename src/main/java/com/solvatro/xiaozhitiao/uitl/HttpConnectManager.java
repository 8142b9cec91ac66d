package com.solvatro.xiaozhitiao.uitl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络连接检查
 */
public class HttpConnectManager {
	private Context context;

	public HttpConnectManager(Context context) {
		this.context = context;
	}

	/** true when the active network is connected. */
	public boolean checkNetworkInfo() {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
