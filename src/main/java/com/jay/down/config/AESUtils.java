/*
 * Wraps a stream so that reading it yields the AES/CBC/PKCS5Padding decryption of its bytes;
 * nothing is read or decrypted until the caller reads.
 */
package com.jay.down.config;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*******************************
 * AES解密工具
 */
public class AESUtils {

	/*******************************
	 * 返回以AES/CBC/PKCS5Padding解密in的输入流
	 * 
	 * @param in
	 * @param key
	 *            16位密钥
	 * @param iv
	 *            16位向量
	 */
	public static InputStream getInputStream(InputStream in, String key, String iv) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// Key and IV are taken as their UTF-8 bytes. An IV that is not 16 bytes, or a key that
			// is not 16, 24 or 32 bytes, fails in init and comes back as an IOException.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
					new IvParameterSpec(iv.getBytes("UTF-8")));
			return new CipherInputStream(in, cipher);
		} catch (GeneralSecurityException e) {
			throw new IOException("AES解密初始化失败", e);
		}
	}
}
