/*
 * Hashes a string with SHA-512 and returns the digest as 128 lowercase hex characters. It returns
 * an empty string when the input is null or the algorithm is unavailable.
 */
package com.ih.app.btsdlsvc.utility;

import com.ih.app.btsdlsvc.util.LogDebug;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha2 {

    public static String encode(String pwd) {
        MessageDigest sh = null;
        try {
            sh = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            LogDebug.loge("ENCODER", e.getMessage());
        }
        StringBuffer sb = new StringBuffer();
        if(sh != null && pwd != null) {
            // getBytes() with no argument uses the platform default charset, so non-ASCII input
            // can hash differently across devices.
            sh.update(pwd.getBytes());
            byte p_md2[] = sh.digest();
            // Masking with 0xFF turns the signed byte into 0..255 so each byte gives exactly two
            // digits, e.g. -1 prints as ff and 10 as 0a.
            for (byte b : p_md2)
                sb.append(String.format("%02x", 0xFF & b));
        }
        return sb.toString();
    }
}
