package com.weldezo.kernel.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具
 *
 */
public class CryptoUtils {

	/**
	 * SHA-256摘要
	 *
	 * @param data 待摘要数据
	 * @return 摘要
	 * @throws NoSuchAlgorithmException 不支持SHA-256
	 */
	public static byte[] encryptSHA256(byte[] data) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}
}
