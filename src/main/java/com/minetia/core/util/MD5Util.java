/*
 * Computes the MD5 digest of a whole stream and returns it as 32 lowercase hex characters, two per
 * digest byte.
 */
package com.minetia.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Reads the stream to its end and closes it.
     */
    public static String md5(InputStream input) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so that callers handle a missing algorithm through the same IOException as a
            // read failure.
            throw new IOException(e);
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        } finally {
            // Closed in finally, so the stream is closed even when a read throws.
            input.close();
        }
        byte[] bytes = digest.digest();
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops the sign bits that the shift copies in from a negative byte. For 0xAB
            // (-85), >> 4 gives -6 and & 0x0f gives 10, so the byte becomes 'a' then 'b'.
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }
}
