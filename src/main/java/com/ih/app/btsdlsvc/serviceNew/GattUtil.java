/*
 * Offers GATT helpers: one turns bytes into a digit string, and one starts service discovery on
 * the connection that BTConnectionService holds for an address.
 */
package com.ih.app.btsdlsvc.serviceNew;

import com.ih.app.btsdlsvc.util.LogDebug;

public class GattUtil
{
    public static final String LOG_TAG = "com.ih.app.btsdlsvc.serviceNew.e";

    // concatenates the decimal values of the bytes

    public static String bytesToString(byte[] data)
    {
        // Signed values are joined with no separator, so {1, -2, 30} gives "1-230". Null or empty
        // input gives "".
        String str = "";
        if ((data == null) || (data.length == 0))
        {
            return str;
        }
        for (int i = 0; i < data.length; i++)
        {
            str = str + String.valueOf(data[i]);
        }
        return str;
    }

    public static boolean startDiscover(String address)
    {
        LogDebug.logi(LOG_TAG, "[startDiscover]");
        // Returns false when no connection is stored for the address; otherwise it returns the
        // result of discoverServices.
        GattConnection gatt = BTConnectionService.getBTDevice(address);
        if (gatt == null)
        {
            LogDebug.loge(LOG_TAG, "[startDiscover] gatt == null");
            return false;
        }
        return gatt.gatt.discoverServices();
    }

}
