/*
 * Exercises the SecurityUtils RSA helpers with one 2048-bit key pair created before all tests: key
 * export as Base64 PKCS#8 and X.509 text, signing and verifying text, and public-key encryption
 * with private-key decryption. The key strings are parsed back with the standard KeyFactory, so
 * the encoding is checked as well as the round trips.
 */
package com.weldezo.kernel.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class SecurityUtilsTest {

	private static RSAKey key;

	@BeforeAll
	public static void createKey() throws Exception {
		key = SecurityUtils.createRSAKey();
	}

	@Test
	public void createsBase64KeyPair() throws Exception {
		assertEquals(2048, key.getLength());
		KeyFactory factory = KeyFactory.getInstance("RSA");
		RSAPrivateKey privateKey = (RSAPrivateKey) factory.generatePrivate(
				new PKCS8EncodedKeySpec(Base64.decodeBase64(key.getPrivateKey())));
		RSAPublicKey publicKey = (RSAPublicKey) factory.generatePublic(
				new X509EncodedKeySpec(Base64.decodeBase64(key.getPublicKey())));
		assertEquals(2048, privateKey.getModulus().bitLength());
		// Equal moduli show the two strings are halves of the same pair.
		assertEquals(privateKey.getModulus(), publicKey.getModulus());
		// generateRSAKey returns a KeyPair object rather than strings; it is checked for the same
		// 2048-bit size.
		RSAPublicKey generated = (RSAPublicKey) SecurityUtils.generateRSAKey().getPublic();
		assertEquals(2048, generated.getModulus().bitLength());
	}

	@Test
	public void signatureMatchesOnlyTheSameContent() throws Exception {
		String sign = SecurityUtils.sign(key.getPrivateKey(), "订单金额=100元");
		assertTrue(SecurityUtils.validateSign(key.getPublicKey(), "订单金额=100元", sign));
		// Changing one character of the content (100 to 101) must fail verification.
		assertFalse(SecurityUtils.validateSign(key.getPublicKey(), "订单金额=101元", sign));
		String otherSign = SecurityUtils.sign(SecurityUtils.createRSAKey().getPrivateKey(), "订单金额=100元");
		// A signature made with a freshly created key must not verify under the shared public key.
		assertFalse(SecurityUtils.validateSign(key.getPublicKey(), "订单金额=100元", otherSign));
	}

	@Test
	public void decryptsTextWhole() {
		StringBuilder text = new StringBuilder();
		// The text is 990 characters (10 pieces of 9 and 90 of 10), far more than the 256 bytes
		// one 2048-bit RSA block holds, so the round trip shows long text is split and rejoined.
		for (int i = 0; i < 100; i++) {
			text.append("第").append(i).append("行 line;");
		}
		String encrypted = SecurityUtils.encrypt(key.getPublicKey(), text.toString());
		assertEquals(text.toString(), SecurityUtils.decrypt(key.getPrivateKey(), encrypted));
		// UTF-16BE 的首字节为 0，明文相同时密文也应不同
		String utf16 = SecurityUtils.encrypt(key.getPublicKey(), "abc", "UTF-16BE");
		// In UTF-16BE "abc" is the six bytes 00 61 00 62 00 63; decrypting with the same charset
		// must keep the leading zero byte.
		assertEquals("abc", SecurityUtils.decrypt(key.getPrivateKey(), utf16, "UTF-16BE"));
		assertNotEquals(utf16, SecurityUtils.encrypt(key.getPublicKey(), "abc", "UTF-16BE"));
	}
}
