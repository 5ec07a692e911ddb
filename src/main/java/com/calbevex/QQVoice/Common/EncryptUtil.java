/*
 * Hashing and DES encryption helpers. Both work on UTF-8 bytes and rethrow any checked exception
 * as a RuntimeException.
 */
package com.calbevex.QQVoice.Common;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class EncryptUtil {
	/** MD5 摘要，十六进制小写 */
	public static String MD5(String str) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"))) {
				// Masking with 0xff keeps each byte as two hex digits. For example, byte -1 gives
				// ff instead of a sign-extended value.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** DES（ECB，PKCS5 填充）加密，key 取前 8 个字节，结果为 Base64 */
	public static String desEncode(String key, String plain) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE,
					SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
			return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
