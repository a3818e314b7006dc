package com.weldezo.kernel.security;

/**
 * 签名、验签异常
 *
 */
public class SignException extends Exception {

	/**
	 * @param message 自定义消息内容
	 * @param e 具体异常
	 */
	public SignException(String message, Exception e) {
		super(message, e);
	}
}
