/*
 * Stands in for com.sds.common.util.SecurityUtil, the Java side of the white-box crypto SDK whose
 * native library "securityUtil" Application loads (stubs/native/securityUtil.c stands in for that).
 * Authenticated encryption in plain Java, keyed by the key bytes each call passes: AES-128-CTR and an
 * HMAC-SHA256 tag cut to 20 bytes, both keys derived from SHA-256 of the key bytes. The output is
 * IV (16) | cipher text | tag (20), 36 bytes longer than the input, as util/CommonUtil sizes it.
 * The calls return 0 on success and -1 on failure (bad arguments, short buffer, wrong key, altered data).
 */
package com.sds.common.util;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil {
    private static final int IV_LEN = 16;
    private static final int TAG_LEN = 20;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The white-box tables need no set-up here: the key comes with every call. */
    public static int wbcInit(String nativeLibraryDir, String cacheDir, String packageCodePath, String packageName) {
        return 0;
    }

    public static int wbcEncrypt(byte[] key, int keyLen, byte[] in, int inLen, byte[] out, int[] outLen) {
        try {
            if (outLen == null || out == null || in == null || inLen < 0 || inLen > in.length || out.length < inLen + IV_LEN + TAG_LEN)
                return -1;
            byte[][] keys = keys(key, keyLen);
            byte[] iv = new byte[IV_LEN];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(in, 0, inLen);
            System.arraycopy(iv, 0, out, 0, IV_LEN);
            System.arraycopy(body, 0, out, IV_LEN, inLen);
            System.arraycopy(tag(keys[1], out, IV_LEN + inLen), 0, out, IV_LEN + inLen, TAG_LEN);
            outLen[0] = IV_LEN + inLen + TAG_LEN;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static int wbcDecrypt(byte[] key, int keyLen, byte[] in, int inLen, byte[] out, int[] outLen) {
        try {
            int len = inLen - IV_LEN - TAG_LEN;
            if (outLen == null || out == null || in == null || len < 0 || inLen > in.length || out.length < len)
                return -1;
            byte[][] keys = keys(key, keyLen);
            if (!MessageDigest.isEqual(tag(keys[1], in, IV_LEN + len), Arrays.copyOfRange(in, IV_LEN + len, inLen)))
                return -1;
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new IvParameterSpec(in, 0, IV_LEN));
            System.arraycopy(cipher.doFinal(in, IV_LEN, len), 0, out, 0, len);
            outLen[0] = len;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** [0] the AES key, [1] the HMAC key: the two halves of SHA-256 over the first keyLen key bytes. */
    private static byte[][] keys(byte[] key, int keyLen) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(key, 0, keyLen);
        byte[] d = sha.digest();
        return new byte[][] { Arrays.copyOfRange(d, 0, 16), Arrays.copyOfRange(d, 16, 32) };
    }

    private static byte[] tag(byte[] macKey, byte[] data, int len) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
        mac.update(data, 0, len);
        return Arrays.copyOf(mac.doFinal(), TAG_LEN);
    }
}
