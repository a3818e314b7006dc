/*
 * Checks HashEncryptUtils against fixed digests of "hello world": plain and cut MD5, SHA, the
 * salted variants, line-wrapped Base64 and the output of main. Salted results are compared with
 * the unsalted method run on the input with the salt text appended, so they tie the two methods
 * together rather than to fixed hex.
 */
package com.weldezo.kernel.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;

public class HashEncryptUtilsTest {

	/**
	 * Hex MD5 of "hello world", shared by the string, byte-array and main checks.
	 */
	private static final String MD5_HELLO = "5eb63bbbe01eeed093cb22bb8f5acdc3";

	@Test
	public void hashesAreSaltedAndCut() {
		assertEquals(MD5_HELLO, HashEncryptUtils.md5("hello world"));
		assertEquals(MD5_HELLO, HashEncryptUtils.md5("hello world".getBytes()));
		// The length argument keeps a prefix of the hex digest, here the first 8 of its 32
		// characters.
		assertEquals("5eb63bbb", HashEncryptUtils.md5("hello world", 8));
		assertEquals("2aae6c35c94fcfb415dbe95f408b9ce91ee846ed", HashEncryptUtils.sha("hello world"));
		assertEquals(HashEncryptUtils.md5("hello worldYOUR_HASH_SALT"), HashEncryptUtils.md5WithKey("hello world"));
		assertEquals(HashEncryptUtils.sha("hello worldYOUR_HASH_SALT").substring(0, 10),
				HashEncryptUtils.shaWithKey("hello world", 10));
		// An unknown charset name gives null instead of an exception.
		assertNull(HashEncryptUtils.md5("hello world", "no-such-encoding"));
	}

	@Test
	public void base64IsSplitInto76CharacterLines() throws Exception {
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		String encoded = HashEncryptUtils.encryptBASE64(data);
		// 100 bytes give 136 Base64 characters (34 groups of 4), wrapped as 76 + 60; split drops
		// the empty string after the final newline, hence 2 lines.
		String[] lines = encoded.split("\n");
		assertEquals(76, lines[0].length());
		assertEquals(2, lines.length);
		assertEquals('\n', encoded.charAt(encoded.length() - 1));
		// Commons Codec skips the newlines when decoding, so the wrapped text still restores the
		// original bytes.
		assertArrayEquals(data, Base64.decodeBase64(encoded));
	}

	@Test
	public void mainPrintsFourDigests() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		// System.out is put back in finally so later tests print to the console even if main
		// throws.
		try {
			HashEncryptUtils.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// \R matches any line break, so the count holds whatever line separator println uses.
		String[] lines = buf.toString().split("\\R");
		assertEquals(4, lines.length);
		assertEquals(MD5_HELLO, lines[0]);
		assertEquals(HashEncryptUtils.shaWithKey("hello world"), lines[3]);
	}
}
