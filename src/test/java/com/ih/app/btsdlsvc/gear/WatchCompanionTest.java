/*
 * Exercises the watch companion agents SAProviderService and SAProviderServiceV2 through the
 * accessory SDK. A peer agent connects with an X.509 public key, sends JSON requests on channel
 * 202 and reads JSON answers back. setUp signs the app's own package with CERT, starts a fresh
 * process, stores one door and turns the watch link flag off, so each test sees the same door
 * THNG-1, Front, Kim. A request with reqId 100 answers device info, or starts the watch scan when
 * it carries a thngId; reqId 200 broadcasts an open-door request. tearDown disconnects every peer
 * and stops the REST server if a test started one.
 */
package com.ih.app.btsdlsvc.gear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ih.app.btsdlsvc.Application;
import com.ih.app.btsdlsvc.TestSupport;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.service.wakeupService;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import standin.rest.RestServer;

/** The watch companion (SAProviderService / V2) on the accessory SDK stand-in, channel 202. */
@RunWith(RobolectricTestRunner.class)
public class WatchCompanionTest {
    /** A self-signed certificate the test signs the app's package with. */
    private static final byte[] CERT = Base64.decode("MIIBkTCCATegAwIBAgIUApLWxO/MreV74Kjg7GXHmCk4LS0wCgYIKoZIzj0EAwIwHTEbMBkGA1UEAwwSYXBwIHNpZ25pbmcgKHRlc3QpMCAXDTI2MTIxNTE1MjYxOFoYDzIxMjYxMTIxMTUyNjE4WjAdMRswGQYDVQQDDBJhcHAgc2lnbmluZyAodGVzdCkwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAASCnVhgjy5ZspTFlN6ymkJQs6sotdxmm+NU5bRIly0r6eOkNU5k2HSKhFXPH65iaD7QoG2KVZJjhNJnWw7wSPD9o1MwUTAdBgNVHQ4EFgQUPTFajlK6/p6/KpnByhsQZnlWRE8wHwYDVR0jBBgwFoAUPTFajlK6/p6/KpnByhsQZnlWRE8wDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiBAHkR5HQMPzD8ltaA+qWWCUtR6OuhADRRhSOuCf48mEAIhAPDA1dxVhnMKxLgbUHlUS3wlOYD0LUpMF/Iw4pYwU9mW", Base64.DEFAULT);
    /**
     * The data channel id that every request and answer goes through, in both connect and ask.
     */
    private static final int CHANNEL = 202;
    private static final String DOOR_MAC = "AA:BB:CC:DD:EE:01";

    private final Context app = TestSupport.app();
    /**
     * Every peer created, refused ones included, so tearDown can disconnect them all.
     */
    private final List<SAPeerAgent> peers = new ArrayList<>();
    /**
     * Set only by tests that need the server's latest version; tearDown checks it for null.
     */
    private RestServer rest;

    @Before
    public void setUp() {
        // The signature is replaced with CERT before the process starts, so a peer presenting
        // ownKey matches the app's own signing key.
        PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        own.signatures = new Signature[] {new Signature(CERT)};
        TestSupport.newProcess();
        // a polling door used with the watch, as registration leaves it in the door list
        DBManager.instance().connectedDev_savetoDB_Result(DOOR_MAC, "SmartDoorLock_V3", "SmartDoorLock_V3", "Front", "Kim", "MDV00000001",
                "THNG-1", 100, "1.0", "", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1);
        DBManager.instance();
        // no watch link stored yet: the companion takes its door from the door list
        new Preference(app).set_PREF_KEY_GEARCONNECTION(false);
    }

    @After
    public void tearDown() {
        // Disconnects every peer first, then idles the main looper so anything those disconnects
        // posted runs before the next test.
        for (SAPeerAgent p : peers)
            p.disconnect(0);
        shadowOf(Looper.getMainLooper()).idle();
        if (rest != null)
            rest.stop();
    }

    @Test
    public void appAndWakeupServiceStartTheCompanion() {
        // Without the accessory framework package installed, the app must not start the companion.
        Application.instance().checkCurrentSamsungApps();
        assertNull("not started without the accessory framework", startedService(SAProviderService.class));

        // A package with only the framework's package name is enough for checkCurrentSamsungApps
        // to start the companion.
        PackageInfo framework = new PackageInfo();
        framework.packageName = "com.samsung.accessory";
        shadowOf(app.getPackageManager()).installPackage(framework);
        Application.instance().checkCurrentSamsungApps();
        Intent start = startedService(SAProviderService.class);
        assertNotNull(start);
        // kept alive (sticky) because a polling door is used with the watch
        assertEquals(android.app.Service.START_STICKY,
                Robolectric.buildService(SAProviderService.class, start).create().get().onStartCommand(start, 0, 1));

        // The ID extra matches wakeupService's own pending intent; started this way it must start
        // the companion again. startedService already drained the earlier start, so only a new one
        // can match.
        Intent health = new Intent(app, wakeupService.class).putExtra("ID", wakeupService.pendingIntentID);
        Robolectric.buildService(wakeupService.class, health).create().startCommand(0, 1);
        assertNotNull("health check restarts the companion", startedService(SAProviderService.class));
    }

    @Test
    public void startWithoutThingIdAnswersDeviceInfoWithLatestVersion() throws Exception {
        rest = TestSupport.startRest();
        // An installed version below the server's latest, 1.0.0 here, is what makes needUpdate
        // true.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9.0";
        SAPeerAgent watch = connect(SAProviderService.class, ownKey());

        // Without a thngId, the answer describes the stored door from the door list.
        JsonObject info = ask(watch, "{\"reqId\":100}");
        assertEquals(SAProviderService.RES_DEVICE, info.get("resId").getAsInt());
        assertEquals("THNG-1", info.get("thngId").getAsString());
        assertEquals("Front", info.get("thngNickName").getAsString());
        assertEquals("Kim", info.get("userNickName").getAsString());

        // the first request fetches the latest version (LastAppVersionGet); the next answer carries it
        TestSupport.waitFor(() -> !Application.instance().getLatestVersion().isEmpty());
        // Asked again after the app holds a latest version, so the second answer can carry it.
        info = ask(watch, "{\"reqId\":100}");
        assertEquals("1.0.0", info.get("latestVersion").getAsString());
        assertTrue(info.get("needUpdate").getAsBoolean());
    }

    @Test
    public void startWithThingIdStartsTheWatchScanAndAnswersStart() throws Exception {
        // BTConnectionService must exist for the scan to start; before any request, no scan
        // callback is registered and mUseGear is off.
        Robolectric.buildService(BTConnectionService.class).create();
        SAPeerAgent watch = connect(SAProviderService.class, ownKey());
        assertTrue(scanner().getScanCallbacks().isEmpty());
        assertFalse(BTConnectionService.mUseGear);

        // With a thngId, the companion switches the service to watch use and starts a BLE scan
        // instead of answering with device info.
        JsonObject res = ask(watch, "{\"reqId\":100,\"thngId\":\"THNG-1\"}");
        assertEquals(SAProviderService.RES_START, res.get("resId").getAsInt());
        assertEquals("THNG-1", res.get("thngId").getAsString());
        assertTrue(BTConnectionService.mUseGear);
        assertTrue(BTConnectionService.isScanning());
        // mGearUseStep is static, so it shows the step of the most recent request.
        assertEquals(SAProviderService.GearUseTypes.SCAN_STEP, SAProviderService.mGearUseStep);
        assertFalse(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void openAsksTheServiceToOpenThePollingDoor() throws Exception {
        SAPeerAgent watch = connect(SAProviderService.class, ownKey());

        // No answer is read here: the open request is handled by a broadcast, not by a reply on
        // the channel.
        watch.send(CHANNEL, "{\"reqId\":200}".getBytes());
        Intent open = lastBroadcast("ti.android.ble.common.ACTION_RECV_OPEN_DOOR");
        assertNotNull(open);
        // The broadcast carries VALUE 2 and is limited to the app's own package.
        assertEquals(2, open.getIntExtra("VALUE", 0));
        assertEquals(app.getPackageName(), open.getPackage());
        assertEquals(SAProviderService.GearUseTypes.SEND_DOOR_STEP, SAProviderService.mGearUseStep);
    }

    @Test
    public void peersWithoutTheAppKeyAreRefused() throws Exception {
        byte[] other = ownKey();
        // Flipping the last bit gives an encoded key that differs from the app's by one bit, and
        // it must be refused.
        other[other.length - 1] ^= 1;
        assertFalse(connect(SAProviderService.class, other).isConnected());
        // A peer with no key at all is refused too.
        assertFalse(connect(SAProviderService.class, null).isConnected());
        // The right key is refused under authentication type none, so both the certificate type
        // and the matching key are required.
        SAPeerAgent none = new SAPeerAgent("watch", SAAuthenticationToken.AUTHENTICATION_TYPE_NONE, ownKey());
        peers.add(none);
        assertFalse(none.connect(SAProviderService.class));
    }

    @Test
    public void v2AgentFromRequestAgentServesTheWatch() throws Exception {
        SAAgentV2[] agent = new SAAgentV2[1];
        // requestAgent delivers the agent through its callback on the main looper, so the looper
        // must idle before agent[0] is checked. onError can stay empty because an error leaves
        // agent[0] null and fails the instanceof check.
        SAAgentV2.requestAgent(app, SAProviderServiceV2.class.getName(), new SAAgentV2.RequestAgentCallback() {
            @Override
            public void onAgentAvailable(SAAgentV2 a) {
                agent[0] = a;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(agent[0] instanceof SAProviderServiceV2);

        // Unlike the first agent, V2 is not built as a service by connect; the peer connects to
        // the agent that requestAgent made.
        SAPeerAgent watch = connect(SAProviderServiceV2.class, ownKey());
        assertTrue(watch.isConnected());
        JsonObject info = ask(watch, "{\"reqId\":100}");
        assertEquals(SAProviderServiceV2.RES_DEVICE, info.get("resId").getAsInt());
        assertEquals("Front", info.get("thngNickName").getAsString());

        watch.send(CHANNEL, "{\"reqId\":200}".getBytes());
        assertNotNull(lastBroadcast("ti.android.ble.common.ACTION_RECV_OPEN_DOOR"));
    }

    private static org.robolectric.shadows.ShadowBluetoothLeScanner scanner() {
        // Shadow of the default adapter's LE scanner; its registered callbacks show whether a scan
        // is running.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    private byte[] ownKey() throws Exception {
        // The public key of CERT in encoded form, the same certificate the package is signed with
        // in setUp.
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(CERT)).getPublicKey().getEncoded();
    }

    /** The companion as the framework starts it for a watch, and a watch that asks it for a connection. */
    private SAPeerAgent connect(Class<?> agent, byte[] key) {
        // Only SAProviderService is built here, so the agent the peer connects to exists first.
        if (agent == SAProviderService.class)
            Robolectric.buildService(SAProviderService.class).create();
        SAPeerAgent watch = new SAPeerAgent("watch", SAAuthenticationToken.AUTHENTICATION_TYPE_CERTIFICATE_X509, key);
        peers.add(watch);
        // The connect result is not checked here; tests read it through isConnected or by asking.
        watch.connect(agent);
        return watch;
    }

    private static JsonObject ask(SAPeerAgent watch, String request) throws Exception {
        watch.send(CHANNEL, request.getBytes());
        // Waits with a timeout of 5000; a missing answer fails with the request named in the
        // message.
        byte[] answer = watch.receive(CHANNEL, 5000);
        assertNotNull("no answer to " + request, answer);
        return JsonParser.parseString(new String(answer)).getAsJsonObject();
    }

    private Intent startedService(Class<?> service) {
        ShadowApplication shadow = shadowOf((android.app.Application) app);
        // Drains the started-service queue until it finds a match, so earlier intents are consumed
        // and a later call sees only newer starts.
        for (Intent i; (i = shadow.getNextStartedService()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName()))
                return i;
        return null;
    }

    private Intent lastBroadcast(String action) {
        // Keeps the last matching broadcast, so repeated open requests yield the newest.
        Intent found = null;
        for (Intent i : shadowOf((android.app.Application) app).getBroadcastIntents())
            if (action.equals(i.getAction()))
                found = i;
        return found;
    }
}
