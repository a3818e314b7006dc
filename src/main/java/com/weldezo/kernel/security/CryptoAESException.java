package com.weldezo.kernel.security;

/**
 * 自定义Crypto Exception
 *
 */
public class CryptoAESException extends Exception {

	/**
	 * @param message 自定义消息内容
	 * @param e 具体异常
	 */
	public CryptoAESException(String message, Exception e) {
		super(message, e);
	}
}
