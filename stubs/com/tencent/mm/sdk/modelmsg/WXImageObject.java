// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.WXImageObject (see
// com.tencent.mm.sdk.openapi.WXAPIFactory): an image given by its file path.
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	public String imagePath;

	public void setImagePath(String path) {
		this.imagePath = path;
	}
}
