package com.ih.app.btsdlsvc.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.util.Base64;

import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.TestSupport;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Preference values kept through SecurityUtil's white-box encryption (CommonUtil.wbcEncrypt/wbcDecrypt), keyed by ANDROID_ID. */
@RunWith(RobolectricTestRunner.class)
public class CorePreferenceTest {

    @Test
    public void watchDoorIdKeptEncryptedUnderTheDeviceId() throws Exception {
        TestSupport.setAndroidId("0123456789abcdef");
        TestSupport.firstStartDone();
        Application app = TestSupport.startApp();
        new Preference(app).set_PREF_KEY_GEARTHNGID("T-0042");
        SharedPreferences file = app.getSharedPreferences("Setting", 0);
        String stored = file.getString("PREF_KEY_GEARTHNGID", "");
        byte[] raw = Base64.decode(stored, Base64.NO_WRAP);
        assertEquals("T-0042".length() + 36, raw.length);
        assertFalse(new String(raw, "ISO-8859-1").contains("T-0042"));
        assertEquals("T-0042", new Preference(app).get_PREF_KEY_GEARTHNGID());

        // the next process on the same phone reads it back
        TestSupport.startApp();
        assertEquals("T-0042", new Preference(app).get_PREF_KEY_GEARTHNGID());

        // with another ANDROID_ID the stored id no longer decrypts: it reads as none, and the app starts on
        TestSupport.setAndroidId("fedcba9876543210");
        shadowOf(app).clearStartedServices();
        TestSupport.startApp();
        assertEquals("", new Preference(app).get_PREF_KEY_GEARTHNGID());
        assertEquals(BTConnectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
