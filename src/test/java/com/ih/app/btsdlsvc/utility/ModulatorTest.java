package com.ih.app.btsdlsvc.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app-lock PIN is stored through Modulator (AES/CBC, key and IV from the first 16 key bytes). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ModulatorTest {

    @Test
    public void pinRoundTripsOnlyWithItsKey() throws Exception {
        String stored = Modulator.encrypt("1234", "device-key-0123456789LIS#");
        assertNotEquals("1234", stored);
        assertEquals("1234", Modulator.decrypt(stored, "device-key-0123456789LIS#"));
        // only the first 16 key bytes count
        assertEquals("1234", Modulator.decrypt(stored, "device-key-012345"));
        try {
            String other = Modulator.decrypt(stored, "another-device-key");
            assertNotEquals("1234", other);
        } catch (javax.crypto.BadPaddingException expected) {
            // a wrong key normally fails the padding check
        }
    }
}
