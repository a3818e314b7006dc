/*
 * Holds an RSA key pair as Base64 strings together with its bit length; the values are set once in
 * the constructor and only read afterwards.
 */
package com.weldezo.kernel.security;

/**
 * RSA base64 公钥 私钥
 *
 */
public class RSAKey {

	private Integer length;

	private String privateKey;

	private String publicKey;

	public RSAKey(Integer length, String privateKey, String publicKey) {
		this.length = length;
		this.privateKey = privateKey;
		this.publicKey = publicKey;
	}

	public Integer getLength() {
		return length;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public String getPublicKey() {
		return publicKey;
	}
}
