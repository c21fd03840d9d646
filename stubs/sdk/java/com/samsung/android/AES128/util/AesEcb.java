/*
 * Stands in for com.samsung.android.AES128.util.AesEcb, the 16-byte block cipher of the door-lock
 * protocol (serviceNew/DoorLockProtocol). Real AES-128 in ECB mode without padding, keyed by this
 * stand-in's own fixed test key; the stand-in door lock uses this same class, so both ends agree.
 */
package com.samsung.android.AES128.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesEcb {
    /** Test key of the stand-in, bytes 0x00 to 0x0f. */
    private static final byte[] TEST_KEY = {
            0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f };

    public byte[] encrypt(byte[] block) throws Exception {
        return run(Cipher.ENCRYPT_MODE, block);
    }

    public byte[] decrypt(byte[] block) throws Exception {
        return run(Cipher.DECRYPT_MODE, block);
    }

    private static byte[] run(int mode, byte[] block) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(TEST_KEY, "AES"));
        return cipher.doFinal(block);
    }
}
