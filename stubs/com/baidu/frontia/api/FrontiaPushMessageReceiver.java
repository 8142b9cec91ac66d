// Stand-in for the Frontia SDK's com.baidu.frontia.api.FrontiaPushMessageReceiver (the SDK can't be had):
// the base of the app's push receiver. It hands the bind result and pass-through messages that the
// PushManager stand-in broadcasts to the app's package on to onBind and onMessage.
package com.baidu.frontia.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushConstants;

public abstract class FrontiaPushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions and methods, such as unbind or tag results and notification clicks, are
		// dropped here; the SDK's receiver passes them to further callbacks.
		if (PushConstants.ACTION_MESSAGE.equals(intent.getAction())) {
			onMessage(context, intent.getStringExtra(PushConstants.EXTRA_PUSH_MESSAGE_STRING),
					intent.getStringExtra(PushConstants.EXTRA_EXTRA));
		} else if (PushConstants.ACTION_RECEIVE.equals(intent.getAction())
				&& PushConstants.METHOD_BIND.equals(intent.getStringExtra(PushConstants.EXTRA_METHOD))) {
			onBind(context, intent.getIntExtra(PushConstants.EXTRA_ERROR_CODE, PushConstants.ERROR_NETWORK_ERROR),
					intent.getStringExtra(PushConstants.EXTRA_APP_ID), intent.getStringExtra(PushConstants.EXTRA_USER_ID),
					intent.getStringExtra(PushConstants.EXTRA_CHANNEL_ID),
					intent.getStringExtra(PushConstants.EXTRA_REQUEST_ID));
		}
	}

	/**
	 * Result of PushManager.startWork.
	 *
	 * @param errorCode
	 *            0 when bound; then userId and channelId are this device's push ids
	 */
	public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId,
			String requestId);

	/** A pass-through message pushed to this device. */
	public abstract void onMessage(Context context, String message, String customContent);
}
