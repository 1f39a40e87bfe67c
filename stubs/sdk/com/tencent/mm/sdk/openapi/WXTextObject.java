package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat SDK's text message object.
 */
public class WXTextObject implements WXMediaMessage.IMediaObject {

	public String text;

	@Override
	public String toString() {
		return text;
	}
}
