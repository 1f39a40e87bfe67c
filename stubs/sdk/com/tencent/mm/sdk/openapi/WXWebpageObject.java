package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat SDK's web page message object.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;

	@Override
	public String toString() {
		return webpageUrl;
	}
}
