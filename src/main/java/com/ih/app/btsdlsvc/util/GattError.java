/*
 * Two switch tables map BluetoothGattCallback status integers to constant names for log text. Both
 * tables return "UNKNOWN (n)" with the decimal value for anything unlisted. The tables overlap but
 * disagree: 0x08 reads as a connection timeout in one and as insufficient authorization in the
 * other. A caller must pick the method that matches the callback the status came from.
 */
package com.ih.app.btsdlsvc.util;

/**
 * Names for the status values of BluetoothGattCallback, for log lines.
 */
public class GattError {

    /**
     * Status of onConnectionStateChange: the reason the link came up or went down.
     */
    public static String parseConnectionError(int status) {
        switch (status) {
            case 0x00: return "GATT_SUCCESS";
            case 0x08: return "GATT_CONN_TIMEOUT";
            case 0x13: return "GATT_CONN_TERMINATE_PEER_USER";
            case 0x16: return "GATT_CONN_TERMINATE_LOCAL_HOST";
            case 0x22: return "GATT_CONN_LMP_TIMEOUT";
            case 0x3E: return "GATT_CONN_FAIL_ESTABLISH";
            case 0x85: return "GATT_ERROR";
            case 0x100: return "GATT_CONN_CANCEL";
            // The number is printed in decimal, e.g. an unlisted 0x3F gives "UNKNOWN (63)".
            default: return "UNKNOWN (" + status + ")";
        }
    }

    /**
     * Status of a GATT operation (read, write, discovery, ...).
     */
    public static String parse(int status) {
        // Shares 0x00 and 0x85 with parseConnectionError; every other listed value is read
        // differently or exists only here.
        switch (status) {
            case 0x00: return "GATT_SUCCESS";
            case 0x01: return "GATT_INVALID_HANDLE";
            case 0x02: return "GATT_READ_NOT_PERMIT";
            case 0x03: return "GATT_WRITE_NOT_PERMIT";
            case 0x04: return "GATT_INVALID_PDU";
            case 0x05: return "GATT_INSUF_AUTHENTICATION";
            case 0x06: return "GATT_REQ_NOT_SUPPORTED";
            case 0x07: return "GATT_INVALID_OFFSET";
            case 0x08: return "GATT_INSUF_AUTHORIZATION";
            case 0x09: return "GATT_PREPARE_Q_FULL";
            case 0x0A: return "GATT_NOT_FOUND";
            case 0x0B: return "GATT_NOT_LONG";
            case 0x0C: return "GATT_INSUF_KEY_SIZE";
            case 0x0D: return "GATT_INVALID_ATTR_LEN";
            case 0x0E: return "GATT_ERR_UNLIKELY";
            case 0x0F: return "GATT_INSUF_ENCRYPTION";
            case 0x10: return "GATT_UNSUPPORT_GRP_TYPE";
            case 0x11: return "GATT_INSUF_RESOURCE";
            case 0x85: return "GATT_ERROR";
            case 0x8F: return "GATT_CONNECTION_CONGESTED";
            // 0x101 is 257, beyond one byte, so the status is matched as a full int.
            case 0x101: return "GATT_FAILURE";
            default: return "UNKNOWN (" + status + ")";
        }
    }
}
