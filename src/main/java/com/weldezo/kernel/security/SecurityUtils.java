/*
 * Builds string-level RSA operations on top of RSAUtils: signing text by encrypting the hex of its
 * digest with a private key, checking such a signature with the public key, encrypting and
 * decrypting text carried as Base64, and generating 2048-bit key pairs. Text becomes bytes through
 * a caller-chosen charset, UTF-8 by default. Failures are logged and rethrown as RuntimeException,
 * except that validateSign maps a padding failure to false. Keys from createRSAKey match both the
 * Base64 formats and the 2048-bit block sizes RSAUtils expects.
 */
package com.weldezo.kernel.security;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加解密相关工具
 *
 */
public class SecurityUtils {

	private static final Logger logger = LoggerFactory.getLogger(SecurityUtils.class);

    private static final String UTF8 = "utf-8";
	private static final int KEY_SIZE_2048 = 2048;

	public static String sign(String privateKey, String src) {
		return sign(privateKey, src, UTF8);
	}

	public static String sign(String privateKey, String src, String charset) {
		try {
			// The digest comes from CryptoUtils.encryptSHA256 over the text in the given charset;
			// validation must use the same charset to reproduce it.
			byte[] digest = CryptoUtils.encryptSHA256(src.getBytes(charset));
			logger.debug(String.format("The digest is [%s]", Base64.encodeBase64String(digest)));

			// Hex.encodeHex yields lowercase hex characters, and this text, not the raw digest, is
			// what gets encrypted, so validateSign compares hex strings too.
			char[] hex = Hex.encodeHex(digest);
			String hexString = new String(hex);
			logger.debug(String.format("The hex is [%s]", hexString));

			// getBytes here uses the platform default charset; hex digits are ASCII, so
			// ASCII-compatible defaults all give the same bytes.
			byte[] encrypted = RSAUtils.encryptWithPrivateKey(privateKey, hexString.getBytes());
			String encryptedBase64String = Base64.encodeBase64String(encrypted);
			logger.debug(String.format("The encrypted is [%s]", encryptedBase64String));
			return encryptedBase64String;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	public static boolean validateSign(String publicKey, String originContent, String sign) {
		return validateSign(publicKey, originContent, sign, UTF8);
	}

	/**
	 * @param publicKey Base64格式的公钥
	 * @param originContent 原始内容
	 * @param sign 原始内容 sha256摘要后 私钥加密的 密文
	 * @param charset 
	 * @return
	 */
	public static boolean validateSign(String publicKey, String originContent, String sign, String charset) {
		try {
			logger.debug(String.format("The sign is [%s]", sign));
			// Decrypting with the public key recovers the hex text sign encrypted with the
			// matching private key; a wrong key or altered signature typically fails the padding
			// check and lands in the BadPaddingException branch.
			byte[] decryptBytes = RSAUtils.decryptWithPublicKey(publicKey, Base64.decodeBase64(sign));
			logger.debug(String.format("The decryptOutputStream Bytes base 64 [%s]", Base64.encodeBase64String(decryptBytes)));
			// Read back with the platform default charset, matching how sign turned the hex text
			// into bytes.
			String decryptString = new String(decryptBytes);
			logger.debug(String.format("The decryptOutputStream String is [%s]", decryptString));

			byte[] originSHAByte = CryptoUtils.encryptSHA256(originContent.getBytes(charset));
			logger.debug(String.format("The originSHAByte base 64 [%s]", Base64.encodeBase64String(originSHAByte)));

			char[] originHexChar = Hex.encodeHex(originSHAByte);
			String originHexString = new String(originHexChar);
			logger.debug(String.format("The encryptInputStream originHexChar  [%s]", originHexString));

			// Both sides are lowercase hex from Hex.encodeHex, so a plain string comparison
			// decides the match.
			return originHexString.equals(decryptString);
		} catch (BadPaddingException e) {
			// A padding failure means the signature does not fit this key, so it is reported as
			// false rather than as an error.
			logger.debug(e.getMessage(), e);
			return false;
		} catch (Exception e) {
			// Other failures, including the RuntimeException from a key that cannot be parsed, are
			// logged and wrapped again.
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	public static String encrypt(String publicKey, String src) {
		return encrypt(publicKey, src, UTF8);
	}

	public static String encrypt(String publicKey, String src, String charset) {
		try {
			// Text longer than 245 bytes in the chosen charset is split across several RSA blocks,
			// adding 256 bytes of ciphertext per started block before Base64.
			byte[] encrypted = RSAUtils.encryptWithPublicKey(publicKey, src.getBytes(charset));
			String encryptedBase64String = Base64.encodeBase64String(encrypted);
			logger.debug(String.format("The encryptedBase64String is [%s]", encryptedBase64String));
			return encryptedBase64String;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	public static String decrypt(String privateKey, String src) {
		return decrypt(privateKey, src, UTF8);
	}

	public static String decrypt(String privateKey, String src, String charset) {
		try {
		    logger.debug(String.format("encrypted content : %s", src));
			byte[] encryptedContent = Base64.decodeBase64(src);
			// The decoded bytes must be whole 256-byte blocks as produced by encrypt, and the
			// plaintext is read back with the same charset used to encrypt it.
			byte[] decryptedByte = RSAUtils.decryptWithPrivateKey(privateKey, encryptedContent);
			logger.debug(String.format("decryptedByte base64 : %s", Base64.encodeBase64String(decryptedByte)));
            return new String(decryptedByte, charset);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	public static KeyPair generateRSAKey() throws NoSuchAlgorithmException {
		KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
		// Uses the default provider rather than Bouncy Castle; 2048 bits matches the block sizes
		// fixed in RSAUtils.
		keyPairGen.initialize(KEY_SIZE_2048);
		KeyPair keyPair = keyPairGen.generateKeyPair();
		// generate public/private keys
		System.out.println("================* public key *=================");
		// Prints the X.509 public and PKCS#8 private encodings as Base64 to standard output, the
		// same string formats RSAUtils parses.
		System.out.println(Base64.encodeBase64String(keyPair.getPublic().getEncoded()));
		System.out.println("================* private key *=================");
		System.out.println(Base64.encodeBase64String(keyPair.getPrivate().getEncoded()));
		return keyPair;
	}

	public static RSAKey createRSAKey() throws NoSuchAlgorithmException {
		KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
		keyPairGen.initialize(KEY_SIZE_2048);
		KeyPair keyPair = keyPairGen.generateKeyPair();
		// generate public/private keys
		String publicKey = Base64.encodeBase64String(keyPair.getPublic().getEncoded());
		String privateKey = Base64.encodeBase64String(keyPair.getPrivate().getEncoded());
		// The recorded length is the same constant used to initialize the generator, so it always
		// reads 2048.
		return new RSAKey(KEY_SIZE_2048, privateKey, publicKey);
	}
}
