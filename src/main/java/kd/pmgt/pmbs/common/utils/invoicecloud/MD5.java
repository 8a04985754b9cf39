/*
 * Hashes text as its UTF-8 bytes with MD5 and returns lowercase hex; the invoice tests use it to
 * check request signatures.
 */
package kd.pmgt.pmbs.common.utils.invoicecloud;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5签名
 */
public class MD5 {

    /**
     * @return 文本UTF-8字节的MD5，32位小写十六进制
     */
    public static String md5crypt(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x pads each byte to two digits and prints a negative byte from its low eight
                // bits, so the result is always 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
