/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, under one key and IV held
 * as constants. encrypt returns raw cipher bytes, which callers turn into lower-case hex with
 * bytesToHex. decrypt takes that hex back through hexToBytes before deciphering.
 */
package com.belvafen.circle.Encrypt;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with PKCS5 padding and a fixed 16-byte key and IV shared with the server; the cipher
 * text travels as lower-case hex (bytesToHex). decrypt takes that hex and gives the plain bytes.
 */
public class MCrypt {

    private static final String SECRET_KEY = "AES_KEY_16_BYTES";
    private static final String IV = "AES_IV__16_BYTES";

    /**
     * Both constants are 16 characters long, which gives a 16-byte key (AES-128) and the 16-byte
     * IV that CBC requires.
     */
    private final SecretKeySpec keySpec = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
    private final IvParameterSpec ivSpec = new IvParameterSpec(IV.getBytes());

    public byte[] encrypt(String text) throws Exception {
        if (text == null || text.length() == 0) {
            throw new Exception("Empty string");
        }
        // Each call gets its own Cipher, so concurrent callers never share cipher state.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(text.getBytes("UTF-8"));
    }

    public byte[] decrypt(String hex) throws Exception {
        if (hex == null || hex.length() == 0) {
            throw new Exception("Empty string");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(hexToBytes(hex));
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking with 0xff keeps negative bytes positive, so byte -1 is written as "ff".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static byte[] hexToBytes(String hex) {
        // Two hex digits make one byte, and an odd trailing digit is dropped. A non-hex pair
        // throws NumberFormatException. For example, "0aff" gives {10, -1}.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
