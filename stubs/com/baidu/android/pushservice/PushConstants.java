// Stand-in for the Baidu Push SDK's com.baidu.android.pushservice.PushConstants (the SDK can't be had):
// the login type and the intent action and extra names the PushManager stand-in broadcasts with.
package com.baidu.android.pushservice;

public class PushConstants {
	/** startWork login type: bind with the app's api key */
	public static final int LOGIN_TYPE_API_KEY = 0;

	/** A method result (here only bind) for the app's receiver. */
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	/** A pass-through message for the app's receiver. */
	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";

	public static final String EXTRA_METHOD = "method";
	public static final String METHOD_BIND = "method_bind";
	/** int, 0 = success */
	public static final String EXTRA_ERROR_CODE = "error_msg";
	public static final String EXTRA_APP_ID = "appid";
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_CHANNEL_ID = "channel_id";
	public static final String EXTRA_REQUEST_ID = "request_id";
	public static final String EXTRA_PUSH_MESSAGE_STRING = "message_string";
	public static final String EXTRA_EXTRA = "extra_extra_custom_content";

	/** bind error code: the push service could not be reached or refused the bind */
	public static final int ERROR_NETWORK_ERROR = 10001;
}
