/*
 * Shared string constants used as keys, including the app version key.
 */
package com.seldelia.mls.constant;

public class Constant {
	// 保存APP版本号的key
	public static final String version = "APPVERSION";
	
	public static final String Loctx = "Loctionax";
	public static final String Locty = "Loctionay";

}
