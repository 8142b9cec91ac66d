// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseReq (libammsdk.jar and the WeChat app
// can't be had; see com.tencent.mm.sdk.openapi.WXAPIFactory): a request sent to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	/** The caller's id for the request. */
	public String transaction;
}
