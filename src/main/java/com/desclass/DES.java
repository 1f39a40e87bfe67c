/*
 * Encrypts a UTF-8 string with DES in CBC mode with PKCS5 padding and returns the ciphertext as
 * single-line Base64. The key and IV are used as their UTF-8 bytes: DESKeySpec needs at least 8
 * key bytes, and cipher init fails unless the IV is 8 bytes.
 */
package com.desclass;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import com.seldelia.mls.util.Base64;

/**
 * DES 加密 (CBC 模式), 结果为 Base64 文本
 */
public class DES {

	public static String encryptDES(String encryptString, String encryptKey, String iv) throws Exception {
		IvParameterSpec zeroIv = new IvParameterSpec(iv.getBytes("UTF-8"));
		DESKeySpec keySpec = new DESKeySpec(encryptKey.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec), zeroIv);
		return Base64.encodeBytes(cipher.doFinal(encryptString.getBytes("UTF-8")));
	}
}
