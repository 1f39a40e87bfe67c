package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's listener (the SDK is served by no registry).
 */
public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
