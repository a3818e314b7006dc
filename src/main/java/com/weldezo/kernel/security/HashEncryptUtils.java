/*
 * Computes MD5 and SHA digests of byte arrays or strings and renders them as lowercase hex,
 * optionally appending a fixed suffix to the text first or cutting the hex to a prefix; it also
 * Base64-encodes bytes in 76-character lines. Every string entry point encodes the text with a
 * charset (UTF-8 by default) and hands the bytes to the shared byte-array digest routine, so all
 * variants produce the same hex format. A charset or algorithm that cannot be found is logged and
 * turned into a null result instead of an exception.
 */
package com.weldezo.kernel.security;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MD5,SHA 加密工具
 *
 */
public class HashEncryptUtils {

	private static final Logger logger = LoggerFactory.getLogger(HashEncryptUtils.class);

	/**
	 * These names go to MessageDigest.getInstance, which matches algorithm names without regard to
	 * case.
	 */
	private static final String ALGORITHM_MD5 = "md5";
	private static final String ALGORITHM_SHA = "sha";
    private static final String UTF8 = "utf-8";

	/**
     * byte[]数组类型的MD5加密
     * 
     * @param bytes
     * @return
     */
    public static String md5(final byte[] bytes) {
		return encrypt(bytes, ALGORITHM_MD5);
	}

    /**
     * 使用默认utf-8编码提取String的MD5,并返回等长字节表示的Md5值
     * 
     * @param text
     * @return
     */
    public static String md5(final String text) {
        return md5(text, UTF8);
	}
	
    /**
     * 使用指定调用方的编码提取String的MD5，并返回等长字节表示的Md5值
     * 
     * @param text
     * @param encoding
     * @return
     */
    public static String md5(final String text, final String encoding) {
		return encrypt(text, encoding, ALGORITHM_MD5);
	}

    /**
     * 使用默认utf-8编码提取String的MD5，并截取MD5的前指定位数返回
     * 
     * @param text
     * @param size 截取md5的长度
     * @return
     */
    public static String md5(final String text, int size) {
        // Truncation only shortens: with size 8 the 32-character MD5 hex becomes its first 8
        // characters, and any size of 32 or more returns the whole value.
        String md5 = md5(text);
        if (md5.length() > size) {
            md5 = md5.substring(0, size);
        }
        return md5;
    }

    /**
     * 按照指定编码提取字符串摘要，并按照等长表示
     * 
     * @param text 字符串
     * @param encoding 编码
     * @param algorithm 算法
     * @return
     */
	private static String encrypt(final String text, final String encoding, final String algorithm) {
        try {
            // An unknown charset name raises UnsupportedEncodingException here, which is logged
            // together with the text and answered with null.
            byte[] bytes = text.getBytes(encoding);
            return encrypt(bytes, algorithm);
        } catch (UnsupportedEncodingException e) {
            logger.error(String.format("[text:%s encrypt,encoding:%s,algorithm:%s] Exception", text, encoding, algorithm), e);
            return null;
        }
	}

    /**
     * 
     * 提取字节数组的摘要，按照等长表示
     * 
     * @param bytes
     * @param algorithm
     * @return
     */
	private static String encrypt(final byte[] bytes, final String algorithm) {
		MessageDigest md = null;
		try {
			// Any lookup failure, such as an unknown algorithm name, is logged and yields null
			// rather than propagating to the caller.
			md = MessageDigest.getInstance(algorithm);
		} catch (Exception e) {
			logger.error(String.format("[algorithm:%s] Exception", algorithm), e);
			return null;
		}

		md.reset();

		md.update(bytes);

		byte[] digesBytes = md.digest();

		StringBuilder buf = new StringBuilder();

		// Each digest byte becomes exactly two hex digits, so a 16-byte MD5 digest yields 32
		// characters.
		for (int i = 0; i < digesBytes.length; i++) {
            // 取字节的低8位转换为16进制，小于0x10时补一个0，保证每个字节占两位
            if ((digesBytes[i] & 0xff) < 0x10) {
                buf.append("0");
            }
            // Masking with 0xff maps a signed byte into 0..255: byte -1 becomes 255 and prints as
            // ff, while byte 10 prints as a after the padding zero, giving 0a.
            buf.append(Long.toString(digesBytes[i] & 0xff, 16));
		}

		return buf.toString();
	}

    /**
     * 使用默认Key的MD5加密
     * 
     * @param text
     * @return
     */
    public static String md5WithKey(final String text) {
        // A fixed suffix is appended to the text before hashing, so the result differs from
        // md5(text) for the same input.
        return md5(text + "YOUR_HASH_SALT", UTF8);
	}

    /**
     * 使用默认Key的MD5加密，并截取MD5的前指定位数返回
     * 
     * @param text
     * @param size 截取md5的长度
     * @return
     */
    public static String md5WithKey(final String text, final int size) {
        String md5 = md5WithKey(text);
        if (md5.length() > size) {
            return md5.substring(0, size);
        }
        return md5;
	}
	
    /**
     * 采用默认编码的，SHA加密算法
     * 
     * @param text
     * @return
     */
    public static String sha(final String text) {
        return encrypt(text, UTF8, ALGORITHM_SHA);
	}

    /**
     * 指定编码的SHA加密算法
     * 
     * @param text
     * @param encoding
     * @return
     */
    public static String sha(final String text, final String encoding) {
		return encrypt(text, encoding, ALGORITHM_SHA);
	}

    /**
     * 使用默认Key的SHA加密
     * 
     * @param text
     * @return
     */
    public static String shaWithKey(final String text) {
        return encrypt(text + "YOUR_HASH_SALT", UTF8, ALGORITHM_SHA);
	}
	
    /**
     * 使用默认Key的SHA加密，并截取SHA的前指定位数返回
     * 
     * @param text
     * @param size 截取SHA的长度
     * @return
     */
    public static String shaWithKey(final String text, final int size) {
        String sha = shaWithKey(text);
        if (sha.length() > size) {
            return sha.substring(0, size);
        }
        return sha;
	}

    /**
     * BASE64编码
     * 
     * @param key:需要编码的字节数组
     * @throws Exception
     * @return 编码后字符串
     */
    public static String encryptBASE64(final byte[] key) throws Exception {
        // Commons-codec splits the Base64 output into lines of 76 characters separated by a
        // newline byte; the body itself throws no checked exception despite the throws clause.
        return new Base64(76, new byte[] { '\n' }).encodeToString(key);
    }

    /**
     * Prints the four hex digests of a sample string to standard output for a quick manual check.
     */
    public static void main(String[] args) {
        System.out.println(HashEncryptUtils.md5("hello world"));
        System.out.println(HashEncryptUtils.md5WithKey("hello world"));
        System.out.println(HashEncryptUtils.sha("hello world"));
        System.out.println(HashEncryptUtils.shaWithKey("hello world"));
    }
}
