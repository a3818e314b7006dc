/*
 * Checks Signer, which signs and verifies content with Base64 RSA keys and labels each signature
 * with a type and version. Parameter maps are flattened into sorted key=value text before signing;
 * verification rejects a mismatched version, type prefix or missing signature, and the RSA helpers
 * round-trip data in both key directions.
 */
package com.weldezo.kernel.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class SignerTest {

	private static RSAKey key;

	@BeforeAll
	public static void createKey() throws Exception {
		key = SecurityUtils.createRSAKey();
	}

	@Test
	public void signsAndChecksParameterMap() throws Exception {
		Signer signer = new Signer(key.getPrivateKey(), "v1", key.getPublicKey(), "v1");
		Map<String, String> params = new HashMap<String, String>();
		params.put("request_time", "20261217");
		params.put("app_id", "42");
		params.put("memo", null);
		// Keys are joined in alphabetical order with & and a null value becomes empty, so HashMap
		// order does not change the signed text.
		assertEquals("app_id=42&memo=&request_time=20261217", Signer.buildContent(params));

		String sign = signer.sign(params, true);
		assertTrue(sign.startsWith("sha256withrsa2048 v1 "));
		// Verification still passes with the sign entry in the map, so that entry takes no part in
		// the checked content.
		params.put("sign", sign);
		assertTrue(signer.validateSign(params, sign));
		params.put("app_id", "43");
		assertFalse(signer.validateSign(params, sign));
	}

	@Test
	public void rejectsOtherTypeVersionOrNoSign() throws Exception {
		// The verify version v2 differs from the signing version v1, so the signature made next is
		// rejected.
		Signer signer = new Signer(key.getPrivateKey(), "v1", key.getPublicKey(), "v2");
		String sign = signer.sign("a=1", true);
		assertFalse(signer.validateSign("a=1", sign));
		assertFalse(signer.validateSign("a=1", sign.replace("sha256withrsa2048", "md5withrsa")));
		// A null signature gives false rather than an exception.
		assertFalse(signer.validateSign("a=1", null));
		// A verify-only Signer built without a private key accepts a signature from the
		// one-argument sign.
		assertTrue(new Signer(null, key.getPublicKey()).validateSign("a=1", signer.sign("a=1")));
	}

	@Test
	public void badKeyThrowsSignException() {
		// The Base64 text does not decode to a valid private key; the constructor parses keys at
		// once and wraps the failure in SignException.
		assertThrows(SignException.class, () -> new Signer("bm90IGEga2V5", null));
	}

	@Test
	public void rsaHelpersRoundTripLongData() throws Exception {
		// 600 bytes exceed one 256-byte block of a 2048-bit key, so both helper pairs must work
		// block by block.
		byte[] data = new byte[600];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		Signer signer = new Signer(key.getPrivateKey(), key.getPublicKey());
		assertArrayEquals(data, signer.decryptWithPrivateKey(signer.encryptWithPublicKey(data)));
		assertArrayEquals(data, signer.decryptWithPublicKey(signer.encryptWithPrivateKey(data)));
	}
}
