/*
 * Encodes bytes as standard Base64 on one line, with no line breaks.
 */
package com.seldelia.mls.util;

/**
 * Base64 编码, 交给系统的 android.util.Base64
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
