/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding. Plain text is handled as
 * UTF-8 and cipher text as Base64. Both methods build the key the same way from the key string, so
 * text from encrypt only decrypts with the same key string.
 */
package com.ih.app.btsdlsvc.utility;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Modulator {


    public static String encrypt(String value, String keyString)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key is always 16 bytes (AES-128). The UTF-8 bytes of keyString are copied in: longer
        // input is cut to its first 16 bytes, and shorter input leaves trailing zeros, e.g. "abc"
        // gives 3 bytes and then 13 zeros. Key strings that share their first 16 bytes therefore
        // give the same key.
        byte[] keyBytes = new byte[16];
        byte[] b = keyString.getBytes("UTF-8");
        int len = b.length;
        if (len > keyBytes.length) len = keyBytes.length;
        System.arraycopy(b, 0, keyBytes, 0, len);
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(keyBytes);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

        // Padding rounds up to the next multiple of 16, so a 5-byte value gives 16 cipher bytes
        // and a 16-byte value gives 32.
        byte[] encryptBytes = cipher.doFinal(value.getBytes("UTF-8"));
        // Flag 0 is Base64.DEFAULT, which wraps long output into lines and ends it with a newline.
        // decrypt decodes with the same flag and accepts that form.
        String encodedString = Base64.encodeToString(encryptBytes, 0);
        return encodedString;
    }

    public static String decrypt(String encryptedTextBase64, String keyString)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] keyBytes = new byte[16];
        byte[] b = keyString.getBytes("UTF-8");
        int len = b.length;
        if (len > keyBytes.length) len = keyBytes.length;
        System.arraycopy(b, 0, keyBytes, 0, len);
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(keyBytes);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        byte[] decodedTextBytes = Base64.decode(encryptedTextBase64, 0);
        // A decoded length that is not a multiple of 16 throws IllegalBlockSizeException. A wrong
        // key usually fails the padding check with BadPaddingException.
        byte[] decryptBytes = cipher.doFinal(decodedTextBytes);
        String decryptedString = new String(decryptBytes, "UTF-8");
        return decryptedString;

    }
}
