package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat SDK's WXMediaMessage.
 */
public class WXMediaMessage {

	/**
	 * Empty in this stub, unlike the WeChat SDK, whose interface declares methods such as type,
	 * serialize, unserialize and checkArgs.
	 */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject object) {
		mediaObject = object;
	}
}
