package com.ih.app.btsdlsvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ih.app.btsdlsvc.rest.api.DoorLockRegisterTry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

/** Settings: the wrong-PIN count, extras and push parameters saved as Gson JSON in "ExtraSettings" and loaded by the next process. */
@RunWith(RobolectricTestRunner.class)
public class CoreSettingsTest {

    @Test
    public void savedAsJsonAndLoadedByTheNextProcess() throws Exception {
        Application app = TestSupport.startApp();
        Settings settings = Settings.instance();
        assertFalse(app.isUselessState());
        settings.setPasswordWrongCount(Application.mCheckLimitCnt);
        settings.extras.put("T1", new Settings.ExtraValue("00000042"));
        // a registration try's reply without an OCP address
        DoorLockRegisterTry.Result tried = new DoorLockRegisterTry.Result();
        tried.apiKey = "key";
        tried.apiSecret = "secret";
        tried.expireDate = "20300101";
        Interfaces.onRegisterDoorLockTry(tried);

        JsonObject json = JsonParser.parseString(app.getSharedPreferences("ExtraSettings", 0).getString("Settings", "")).getAsJsonObject();
        assertEquals(Set.of("passwordWrongCount", "extras", "pushParameters"), json.keySet());

        TestSupport.startApp();
        Settings loaded = Settings.instance();
        assertNotSame(settings, loaded);
        assertEquals(Application.mCheckLimitCnt, loaded.getPasswordWrongCount());
        assertTrue(app.isUselessState());
        assertEquals("00000042", loaded.extras.get("T1").value);
        assertEquals("key", loaded.pushParameters.apiKey);
        assertEquals("secret", loaded.pushParameters.apiSecret);
        assertEquals("20300101", loaded.pushParameters.expireDate);
        // no address from the server: the one of this build's region (no region marker: development)
        assertEquals(Settings.OcpUriDevelopment, loaded.pushParameters.uri);
    }
}
