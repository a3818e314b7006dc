/*
 * Encrypts and decrypts byte arrays with RSA under PKCS#1 v1.5 padding through the Bouncy Castle
 * provider, using either key of a pair given as a Base64 string. Input longer than one RSA block
 * is cut into fixed-size chunks, each chunk goes through its own doFinal call, and the outputs are
 * concatenated in order. The chunk sizes assume a 2048-bit key, so data encrypted here must be
 * decrypted here with the other key of the same pair.
 */
package com.weldezo.kernel.security;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.ArrayUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RSA 加解密相关
 *
 */
final class RSAUtils {

	private static final Logger logger = LoggerFactory.getLogger(RSAUtils.class);

	private final static int KEY_SIZE_2048 = 2048;

	/**
	 * 245 is the 256-byte block of a 2048-bit key minus the 11 bytes PKCS#1 v1.5 padding needs,
	 * the most plaintext one block can carry.
	 */
	private static final int max_encrypt_block_size = 245;

	/**
	 * Each ciphertext block of a 2048-bit key is exactly 2048 / 8 = 256 bytes, so decryption walks
	 * the input in 256-byte steps.
	 */
	private static final int max_decrypt_block_size = KEY_SIZE_2048 / 8;

	static {
		// Registers the provider once when the class loads; every Cipher and KeyFactory lookup
		// below asks for it by the name BC and would fail without it.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * 基于公钥加密
	 * 
	 * @param publicKey Base64的Key
	 * @param raw 待加密内容
	 * @return 加密后的内容
	 * @throws Exception 加密异常
	 */
	public static byte[] encryptWithPublicKey(String publicKey, byte[] raw) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
		cipher.init(Cipher.ENCRYPT_MODE, getPublicKey(publicKey));
		byte[] dataReturn = null;
		int offset = 0;
		// Example: 500 input bytes give chunks 0-245, 245-490 and 490-500 (subarray clamps the
		// end), producing 3 x 256 = 768 bytes; an empty input skips the loop and returns null.
		for (int i = 0; offset < raw.length; i++, offset = i * max_encrypt_block_size) {
			byte b[] = cipher.doFinal(ArrayUtils.subarray(raw, offset, offset + max_encrypt_block_size));
            // ArrayUtils.addAll accepts the initial null and returns a new array each time,
            // placing this block after the earlier ones.
            dataReturn = ArrayUtils.addAll(dataReturn, b);
		}
		return dataReturn;
	}

	/**
	 * 基于私钥加密
	 * 
	 * @param privateKey Base64的Key
	 * @param raw 待加密的内容
	 * @return  加密后的内容
	 * @throws Exception 加密异常
	 */
	public static byte[] encryptWithPrivateKey(String privateKey, byte[] raw) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
		// Same chunking as encryptWithPublicKey but with the private key; the output is meant to
		// be reversed by decryptWithPublicKey.
		cipher.init(Cipher.ENCRYPT_MODE, getPrivateKey(privateKey));
		byte[] dataReturn = null;
		int offset = 0;
		for (int i = 0; offset < raw.length; i++, offset = i * max_encrypt_block_size) {
		    byte b[] = cipher.doFinal(ArrayUtils.subarray(raw, offset, offset + max_encrypt_block_size));
            dataReturn = ArrayUtils.addAll(dataReturn, b);
		}
		return dataReturn;
	}

	/**
	 * 基于公钥解密
	 * 
	 * @param publicKey Base64的Key
	 * @param raw 待解密内容
	 * @return 解密后的内容
	 * @throws Exception 解密异常
	 */
	public static byte[] decryptWithPublicKey(String publicKey, byte[] raw) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
		cipher.init(Cipher.DECRYPT_MODE, getPublicKey(publicKey));
		byte[] dataReturn = null;
		int offset = 0;
		// The input length must be a multiple of 256 for every chunk to be a whole ciphertext
		// block; 768 bytes split into three 256-byte blocks, each decrypting to its original
		// chunk.
		for (int i = 0; offset < raw.length; i++, offset = i * max_decrypt_block_size) {
            byte b[] = cipher.doFinal(ArrayUtils.subarray(raw, offset, offset + max_decrypt_block_size));
            dataReturn = ArrayUtils.addAll(dataReturn, b);
		}
		return dataReturn;
	}

	/**
	 * 基于私钥解密
	 * 
	 * @param privateKey Base64 格式的Key
	 * @param raw 待解密的内容
	 * @return 解密后的 字节数组
	 * @throws Exception 解密异常
	 */
	public static byte[] decryptWithPrivateKey(String privateKey, byte[] raw) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
		cipher.init(Cipher.DECRYPT_MODE, getPrivateKey(privateKey));
		byte[] dataReturn = null;
		int offset = 0;
		for (int i = 0; offset < raw.length; i++, offset = i * max_decrypt_block_size) {
            byte b[] = cipher.doFinal(ArrayUtils.subarray(raw, offset, offset + max_decrypt_block_size));
            dataReturn = ArrayUtils.addAll(dataReturn, b);
		}
		return dataReturn;
	}

	private static PublicKey getPublicKey(String publicKey) {
		try {
			// The string must be Base64 of an X.509 SubjectPublicKeyInfo encoding, the format
			// PublicKey.getEncoded produces.
			X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(Base64.decodeBase64(publicKey));
			KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
			return keyFactory.generatePublic(x509EncodedKeySpec);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Decoding or parsing failures are logged and rethrown unchecked, so callers see a
			// RuntimeException besides their declared Exception.
			throw new RuntimeException(e);
		}
	}

	private static PrivateKey getPrivateKey(String privateKey) {
		try {
			// Expects Base64 of a PKCS#8 encoding, the format PrivateKey.getEncoded produces for
			// RSA keys.
			PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKey));
			KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
			return keyFactory.generatePrivate(pkcs8EncodedKeySpec);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}
}
