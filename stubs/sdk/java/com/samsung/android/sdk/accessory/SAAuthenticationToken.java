/*
 * Stands in for com.samsung.android.sdk.accessory.SAAuthenticationToken of the Samsung Accessory SDK
 * (not served): what a peer presents when an agent authenticates it, an authentication type and,
 * for certificate authentication, the encoded public key of the peer's signing certificate.
 */
package com.samsung.android.sdk.accessory;

public class SAAuthenticationToken {
    public static final int AUTHENTICATION_TYPE_NONE = 1547;
    public static final int AUTHENTICATION_TYPE_CERTIFICATE_X509 = 1548;

    private final int type;
    private final byte[] key;

    SAAuthenticationToken(int type, byte[] key) {
        this.type = type;
        this.key = key == null ? null : key.clone();
    }

    public int getAuthenticationType() {
        return type;
    }

    public byte[] getKey() {
        return key == null ? null : key.clone();
    }

    @Override
    public String toString() {
        return "SAAuthenticationToken[type=" + type + ", key=" + (key == null ? "none" : key.length + " bytes") + "]";
    }
}
