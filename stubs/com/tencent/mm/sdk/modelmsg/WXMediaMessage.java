// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.WXMediaMessage (see
// com.tencent.mm.sdk.openapi.WXAPIFactory): a message with a media object and a thumbnail.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
	public IMediaObject mediaObject;
	/** The thumbnail as image file bytes. */
	public byte[] thumbData;

	/** What a message carries (an image, ...). */
	public interface IMediaObject {
	}
}
