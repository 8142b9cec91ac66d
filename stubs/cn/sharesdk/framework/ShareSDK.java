// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK (MobTech's jar, app keys and the social
// platforms' servers and apps can't be had). It hands out the stand-in platforms by name; see Platform
// for what a share and a sign-in do.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {

	/** The SDK reads its app keys here; the stand-in has nothing to set up. */
	public static void initSDK(Context context) {
	}

	/** The SDK frees its platform connections here; the stand-in holds none. */
	public static void stopSDK(Context context) {
	}

	/** A new platform object for the given NAME, or null for a platform the SDK does not know. */
	public static Platform getPlatform(String name) {
		if (SinaWeibo.NAME.equals(name)) {
			return new SinaWeibo();
		} else if (QZone.NAME.equals(name)) {
			return new QZone();
		} else if (TencentWeibo.NAME.equals(name)) {
			return new TencentWeibo();
		} else if (QQ.NAME.equals(name)) {
			return new QQ();
		} else if (Wechat.NAME.equals(name)) {
			return new Wechat();
		}
		// Any other name, such as one of the SDK's many further platforms, gives null here, where
		// the SDK would return that platform.
		return null;
	}
}
