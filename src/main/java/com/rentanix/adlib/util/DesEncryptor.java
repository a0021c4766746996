/*
 * Encrypts a string with Triple DES in CFB8 mode under key and IV texts held in static fields, and
 * returns the ciphertext as URL-safe Base64, or null for null input or on any failure.
 */
package com.rentanix.adlib.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DesEncryptor {
	
	private static SecretKey secretKey;
	private static IvParameterSpec iv;
	private static String secretKeyText = "SECRET_KEY_PLACEHOLDER_0";
	private static String ivText = "IV_VALUE";
	
	
	public static String encrypt(String strText) {
		
		try {
			
			Cipher cipher = Cipher.getInstance("DESede/CFB8/NoPadding");
			
			// DESede takes 24 key bytes here: each byte is the low 8 bits of one character, and a
			// text shorter than 24 characters leaves the remaining bytes zero.
			byte[] b = new byte[24];
			int i;
			for (i=0; i<secretKeyText.length() && i<24; i++) {
				b[i] = (byte) secretKeyText.charAt(i);
			}
			secretKey = new SecretKeySpec(b, "DESede");
			iv = new IvParameterSpec(ivText.getBytes());
			
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
			
			if (strText == null) {
				return null;
			}
			byte[] utf8 = strText.getBytes("UTF8");
			byte[] enc = cipher.doFinal(utf8);
			String result = new String(Base64.encode(enc, Base64.URL_SAFE), "UTF-8");
			
			LogUtil.getInstance().logDebug(null, "encrypt result:" + result);
			return result;

		} catch (Exception e) {			
			LogUtil.getInstance().logError(null, "encrypt error : " + e.getMessage());			
		}
		
		return null;
	}
	
}
