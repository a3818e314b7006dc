/*
 * Produces and checks RSA signatures over request parameters. The Base64 key strings are turned
 * into RSA keys once, in the constructor. Signing has four steps: it sorts the parameters into a
 * key=value&... string through buildContent, hashes that string with SHA-256, encrypts the 32-byte
 * digest with the private key under PKCS#1 padding, and Base64-encodes the result, optionally
 * prefixed by the sign type and key version. Validation parses that prefix back, rejects a
 * mismatched type or version, decrypts with the public key, and compares the bytes with a fresh
 * digest of the content. The BouncyCastle provider must be registered before any key or cipher
 * lookup, and the static initializer does this when the class loads.
 */
package com.weldezo.kernel.security;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 安全签名类
 */
public class Signer {

    /**
     * 公共参数
     */
    public static final int KEY_SIZE = 2048;

    public static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Evaluates to "sha256withrsa2048"; it is written as the prefix when signing and compared
     * case-insensitively when validating.
     */
    public static final String DEFAULT_SIGN_TYPE = "sha256withrsa" + KEY_SIZE;

    /**
     * PKCS#1 v1.5 padding takes 11 bytes, so with a 256-byte modulus each encrypt block holds at
     * most 245 plaintext bytes; a 32-byte SHA-256 digest fits in a single block.
     */
    public static final int MAX_ENCRYPT_BLOCK_SIZE = (KEY_SIZE / 8) - 11;

    /**
     * Each RSA ciphertext block is exactly the modulus length, 2048 / 8 = 256 bytes, so decryption
     * walks the input in 256-byte steps.
     */
    public static final int MAX_DECRYPT_BLOCK_SIZE = KEY_SIZE / 8;

    public static final String KEY_SHA_256 = "SHA-256";

    /**
     * Separates the optional sign type, key version and Base64 signature; validateSign splits on
     * the last occurrences of this space, so none of the three parts may contain one.
     */
    public static final char SEP = ' ';

    /**
     * Checked only by sign(Map), which logs a warning for a missing or null entry but still signs.
     */
    public static final String[] REQUIRED_PARAMS = {
            "app_id", "request_time"
    };

    /**
     * Removed by validateSign(Map) before the content is rebuilt, so the signature value is not
     * part of the text it is checked against.
     */
    public static final String[] EXCLUDED_PARAMS = {
            "sign"
    };

    /**
     * Provider name for every KeyFactory and Cipher lookup; it resolves only because the static
     * block registers BouncyCastle.
     */
    public static final String SECURITY_PROVIDER = "BC";
    
    public static final String RSA_CRYPT_ALG = "RSA/ECB/PKCS1PADDING";
    public static final String RSA_KEY_ALG = "RSA";
    

    public static final Log log = LogFactory.getLog(Signer.class);

    /**
     * 安全初始化
     */
    static {
         // Runs once at class load, before any constructor can call init.
         Security.addProvider(new BouncyCastleProvider());
    }

    private String privateKey;

    private String publicKey;

    private String priKeyVersion;

    private String pubKeyVersion;

    /**
     * Written as the prefix when signTypePrefixed is set, and compared against the type parsed
     * from an incoming signature.
     */
    private String signType = DEFAULT_SIGN_TYPE;

    /**
     * Used on both the signing and the validating side to turn content into bytes, so the two
     * sides must agree on it.
     */
    private String charset = DEFAULT_CHARSET;

    // 签名使用
    private PrivateKey priKey;

    // 验签使用
    private PublicKey pubKey;


    /**
     * Keys without versions: prefixed signatures then carry only the type, and a version in an
     * incoming signature is not checked.
     */
    public Signer(String privateKey, String publicKey) throws SignException {
        this(privateKey, null, publicKey, null);
    }

    public Signer(String privateKey, String priKeyVersion, String publicKey, String pubKeyVersion) throws SignException {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.priKeyVersion = priKeyVersion;
        this.pubKeyVersion = pubKeyVersion;
        // Keys are parsed here, so a malformed key fails construction rather than the first sign
        // or validate call.
        init();
    }

    /**
     * 初始化公钥或者私钥
     *
     * @throws SignException 初始化失败
     */
    private void init() throws SignException {
        try {
            // Either key may be null, which leaves the matching PrivateKey or PublicKey null; a
            // Signer built with only a public key is meant for validation, and signing needs
            // priKey.
            if (privateKey != null) {
                // The private key string is Base64 of a PKCS#8 encoding.
                PKCS8EncodedKeySpec pkcs8EncodedKeySpec
                        = new PKCS8EncodedKeySpec(Base64.decodeBase64(this.privateKey));
                KeyFactory keyFactory = KeyFactory.getInstance(RSA_KEY_ALG, SECURITY_PROVIDER);
                this.priKey = keyFactory.generatePrivate(pkcs8EncodedKeySpec);
            }
            if (publicKey != null) {
                // The public key string is Base64 of an X.509 SubjectPublicKeyInfo encoding.
                X509EncodedKeySpec x509EncodedKeySpec
                        = new X509EncodedKeySpec(Base64.decodeBase64(this.publicKey));
                KeyFactory keyFactory = KeyFactory.getInstance(RSA_KEY_ALG, SECURITY_PROVIDER);
                this.pubKey = keyFactory.generatePublic(x509EncodedKeySpec);
            }
        } catch (Exception e) {
            // Any decoding or key-spec failure is wrapped; the message includes the public key
            // string but not the private key.
            throw new SignException(
                    String.format("Failed to init public key [%s] or private key.", publicKey), e);
        }
    }

    /**
     * 请求签名
     *
     * @param parameters 请求参数
     * @return 请求签名
     * @throws SignException 签名失败
     */
    public String sign(Map<String, String> parameters) throws SignException {
        return sign(parameters, false);
    }

    /**
     * 请求签名
     *
     * @param parameters 请求参数
     * @param signTypePrefixed 是否带签名类型
     * @return 请求签名
     * @throws SignException 签名失败
     */
    public String sign(Map<String, String> parameters, boolean signTypePrefixed) throws SignException {
        // Missing required parameters are only logged; the content is still built and signed.
        for (String k : REQUIRED_PARAMS) {
            if (parameters.get(k) == null) {
                log.warn(String.format("The param %s is missing.", k));
            }
        }
        return sign(buildContent(parameters), signTypePrefixed);
    }

    /**
     * 请求签名
     *
     * @param content 参数内容
     * @return 请求签名
     * @throws SignException 签名失败
     */
    public String sign(String content) throws SignException {
        return sign(content, false);
    }

    /**
     * 请求签名
     *
     * @param content 参数内容
     * @param signTypePrefixed 是否带签名类型
     * @return 请求签名
     * @throws SignException 签名失败
     */
    public String sign(String content, boolean signTypePrefixed) throws SignException {
        // With signTypePrefixed and version "v1", the result is "sha256withrsa2048 v1 " followed
        // by 344 Base64 characters (one 256-byte block); without the flag it is only the Base64
        // part. Any failure, including an unsupported charset, becomes a SignException.
        try {
            if (log.isDebugEnabled()) {
                log.debug(String.format("The content to be sign is [%s].", content));
            }
            // SHA-256摘要
            byte[] digest = encryptSHA256(content.getBytes(charset));
            if (log.isDebugEnabled()) {
                log.debug(String.format("The digest is [%s].", Base64.encodeBase64String(digest)));
            }
            // RSA加密
            digest = encryptWithPrivateKey(digest);
            StringBuilder buf = new StringBuilder(1024);
            if (signTypePrefixed) {
                buf.append(signType).append(SEP);
                // A null or empty version is omitted, which gives the two-part form "type
                // signature".
                if (priKeyVersion != null && priKeyVersion.length() > 0) {
                    buf.append(priKeyVersion).append(SEP);
                }
            }
            buf.append(Base64.encodeBase64String(digest));
            if (log.isDebugEnabled()) {
                log.debug(String.format("The encryped digest is [%s].", buf));
            }
            return buf.toString();
        } catch (Exception e) {
            throw new SignException(String.format("Failed to sign for content [%s].", content), e);
        }
    }

    /**
     * 请求签名校验
     *
     * @param parameters 请求参数
     * @param sign 请求签名
     * @return true 签名正确，false 签名错误
     * @throws SignException 校验失败
     */
    public boolean validateSign(Map<String, String> parameters, String sign) throws SignException {
        // Works on a copy so the caller's map keeps its "sign" entry.
        HashMap<String, String> newParams = new HashMap<String, String>(parameters);
        for (String key : EXCLUDED_PARAMS) {
            // The key is dropped only when its value is non-null; a present key mapped to null
            // stays, and buildContent emits it as "sign=".
            if (newParams.get(key) != null) {
                log.warn(String.format("The key %s is excluded.", key));
                newParams.remove(key);
            }
        }
        return validateSign(buildContent(newParams), sign);
    }

    /**
     * 请求签名校验
     *
     * @param originContent 参数内容
     * @param sign 请求签名
     * @return true 签名正确，false 签名错误
     * @throws SignException 校验失败
     */
    public boolean validateSign(String originContent, String sign) throws SignException {
        if (log.isDebugEnabled()) {
            log.debug(String.format("The sign is [%s], the content is [%s].", sign, originContent));
        }
        // A null signature counts as a mismatch rather than an error.
        if (sign == null) return false;
        sign = sign.trim();
        // 解析签名类型、密钥版本和签名内容
        String version = null;
        String type = null;
        String encrypt = null;
        // Parsing runs from the right. For "sha256withrsa2048 v1 QUJD", pos points at the second
        // space, so encrypt is "QUJD"; pos2 finds the first space, so version is "v1" and type is
        // "sha256withrsa2048". For "sha256withrsa2048 QUJD", pos2 is -1 and the whole prefix
        // becomes the type.
        int pos = sign.lastIndexOf(SEP);
        if (pos < 0) {
            encrypt = sign;
        } else {
            encrypt = sign.substring(pos + 1);
            int pos2 = sign.lastIndexOf(SEP, pos - 1);
            if (pos2 > 0) {
                version = sign.substring(pos2 + 1, pos).trim();
                type = sign.substring(0, pos2).trim();
            } else {
                type = sign.substring(0, pos).trim();
            }
        }
        // A type or version is rejected only when both sides have one; an unprefixed signature
        // skips both checks.
        if (type != null && signType != null && !type.equalsIgnoreCase(signType)) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("The sign type is not matched [%s : %s].", signType, type));
            }
            return false;
        }
        if (version != null && pubKeyVersion != null && !version.equalsIgnoreCase(pubKeyVersion)) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("The key version is not matched [%s : %s].", pubKeyVersion, version));
            }
            return false;
        }
        // Decryption yields the digest the signer encrypted, and Arrays.equals is true only for an
        // identical byte sequence; a null result from empty input never matches. Padding or key
        // errors throw and are wrapped rather than returning false.
        try {
            // RSA解密（公钥）
            byte[] decryptBytes = decryptWithPublicKey(Base64.decodeBase64(encrypt));
            if (log.isDebugEnabled()) {
                log.debug(String.format("The 64-based decryptOutputStream bytes is [%s].", Base64.encodeBase64String(decryptBytes)));
            }
            // SHA-256摘要
            byte[] originSHAByte = encryptSHA256(originContent.getBytes(charset));
            if (log.isDebugEnabled()) {
                log.debug(String.format("The 64-based SHA-256 bytes for origin content is [%s].", Base64.encodeBase64String(originSHAByte)));
            }
            // 比较结果
            return Arrays.equals(decryptBytes, originSHAByte);
        } catch (Exception e) {
            throw new SignException(String.format("Failed to validate the sign: [%s] with content [%s].", sign, originContent), e);
        }
    }

    /**
     * SHA-256摘要
     *
     * @param data 待摘要数据
     * @return 摘要
     * @throws NoSuchAlgorithmException 不支持SHA-256
     */
    protected byte[] encryptSHA256(byte[] data) throws NoSuchAlgorithmException {
        // A fresh MessageDigest is created per call, so concurrent callers share no digest state.
        MessageDigest sha256 = MessageDigest.getInstance(KEY_SHA_256);
        sha256.update(data);
        return sha256.digest();
    }

    /**
     * RSA公钥加密
     *
     * @param raw 原文内容
     * @return 加密后的数据
     * @throws Exception 公钥加密异常
     */
    protected byte[] encryptWithPublicKey(byte[] raw) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA_CRYPT_ALG, SECURITY_PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, pubKey);
        // Splits raw into 245-byte chunks, encrypts each separately and concatenates the results.
        // ArrayUtils.subarray clamps the end index, so a 32-byte input gives one chunk and a
        // 256-byte output; empty input returns null.
        int offset = 0;
        byte[] b = null;
        byte[] dataReturn = null;
        while (offset < raw.length) {
            b = cipher.doFinal(ArrayUtils.subarray(raw, offset, offset + MAX_ENCRYPT_BLOCK_SIZE));
            dataReturn = ArrayUtils.addAll(dataReturn, b);
            offset += MAX_ENCRYPT_BLOCK_SIZE;
        }
        return dataReturn;
    }

    /**
     * RSA私钥加密
     *
     * @param raw 原文内容
     * @return 加密后的数据
     * @throws Exception 私钥加密异常
     */
    protected byte[] encryptWithPrivateKey(byte[] raw) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA_CRYPT_ALG, SECURITY_PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, priKey);
        // Same chunking as encryptWithPublicKey but with the private key; sign passes the SHA-256
        // digest here.
        int offset = 0;
        byte[] b = null;
        byte[] dataReturn = null;
        while (offset < raw.length) {
            b = cipher.doFinal(ArrayUtils.subarray(raw, offset, offset + MAX_ENCRYPT_BLOCK_SIZE));
            dataReturn = ArrayUtils.addAll(dataReturn, b);
            offset += MAX_ENCRYPT_BLOCK_SIZE;
        }
        return dataReturn;
    }

    /**
     * RSA公钥解密
     *
     * @param raw 密文内容
     * @return 解密后的数据
     * @throws Exception 公钥解密异常
     */
    protected byte[] decryptWithPublicKey(byte[] raw) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA_CRYPT_ALG, SECURITY_PROVIDER);
        cipher.init(Cipher.DECRYPT_MODE, pubKey);
        // Each 256-byte ciphertext block is decrypted separately and the plaintexts are
        // concatenated; empty input skips the loop and returns null.
        int offset = 0;
        byte[] b = null;
        byte[] dataReturn = null;
        while (offset < raw.length) {
            b = cipher.doFinal(ArrayUtils.subarray(raw, offset, offset + MAX_DECRYPT_BLOCK_SIZE));
            dataReturn = ArrayUtils.addAll(dataReturn, b);
            offset += MAX_DECRYPT_BLOCK_SIZE;
        }
        return dataReturn;
    }

    /**
     * RSA私钥解密
     *
     * @param raw 密文内容
     * @return 解密后的数据
     * @throws Exception 私钥解密异常
     */
    protected byte[] decryptWithPrivateKey(byte[] raw) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA_CRYPT_ALG, SECURITY_PROVIDER);
        // Mirror of decryptWithPublicKey using the private key.
        cipher.init(Cipher.DECRYPT_MODE, priKey);
        int offset = 0;
        byte[] b = null;
        byte[] dataReturn = null;
        while (offset < raw.length) {
            b = cipher.doFinal(ArrayUtils.subarray(raw, offset, offset + MAX_DECRYPT_BLOCK_SIZE));
            dataReturn = ArrayUtils.addAll(dataReturn, b);
            offset += MAX_DECRYPT_BLOCK_SIZE;
        }
        return dataReturn;
    }

    /**
     * 按字典序拼接参数，格式为 key1=value1&key2=value2
     *
     * @param parameters 请求参数
     * @return 待签名内容
     */
    public static String buildContent(Map<String, String> parameters) {
        // The TreeSet orders whole "key=value" strings, not keys alone, and null values become
        // empty. For example, {b=2, a=1, c=null} gives "a=1&b=2&c=", and an empty map gives "".
        TreeSet<String> set = new TreeSet<String>();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            String value = entry.getValue();
            set.add(entry.getKey() + "=" + (value == null ? "" : value));
        }
        StringBuilder buf = new StringBuilder();
        boolean first = true;
        for (String p : set) {
            if (first) {
                buf.append(p);
                first = false;
            } else {
                buf.append('&').append(p);
            }
        }
        return buf.toString();
    }

}
