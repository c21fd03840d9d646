/*
 * Checks the keep-alive receivers, each test starting from a fresh set of statics. Completed
 * Bluetooth adapter transitions must each reach BTConnectionService exactly once, as a start with
 * action BT_ON or BT_OFF. An ACL event for a door the service does not hold is ignored on connect
 * and relayed as one CONNECTION_STATE broadcast on disconnect. A language change must make
 * Application record the change in its preferences and call System.exit(0). Every broadcast goes
 * through send, so the receiver has run on the main looper before the recorded starts and
 * broadcasts are read.
 */
package com.ih.app.btsdlsvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

/** The keep-alive parts: Bluetooth events and the language change. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsKeepAliveTest {
    /**
     * The Robolectric application; its shadow records the started services and sent broadcasts
     * that the assertions read back.
     */
    private final Application app = (Application) TestSupport.app();

    @Before
    public void setUp() {
        // Also unregisters manifest receivers that are disabled, so a Bluetooth event reaches only
        // the receivers Android would deliver it to.
        TestSupport.newProcess();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // idle(0) waits for the app's background threads, then runs what is due on the main looper
        // with its clock unmoved, so the receiver's reaction is recorded before the caller
        // asserts.
        TestSupport.idle(0);
    }

    /**
     * For example, adapter(STATE_TURNING_ON, STATE_ON) is a finished switch-on, while
     * adapter(STATE_OFF, STATE_TURNING_ON) is one still in progress.
     */
    private static Intent adapter(int from, int to) {
        return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, from).putExtra(BluetoothAdapter.EXTRA_STATE, to);
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // The shadow keeps every broadcast sent so far, the test's own included, so filtering by
        // action leaves only those the app sent in reply.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                found.add(sent);
            }
        }
        return found;
    }

    @Test
    public void bluetoothEventsBecomeServiceActionsOnce() {
        // the service registers the receiver (API 26+); the manifest one is for older systems only
        TestSupport.serviceStarted();
        // Drops the service's own start from the queue, so getNextStartedService returns only
        // starts caused by the events below.
        shadowOf(app).clearStartedServices();

        send(adapter(BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON));
        Intent on = shadowOf(app).getNextStartedService();
        assertEquals(BTConnectionService.class.getName(), on.getComponent().getClassName());
        assertEquals("BT_ON", on.getAction());
        // A second queued start would mean the same event was acted on twice.
        assertNull("handled once", shadowOf(app).getNextStartedService());

        send(adapter(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF));
        assertEquals("BT_OFF", shadowOf(app).getNextStartedService().getAction());
        send(adapter(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON));
        // TURNING_ON is an intermediate state, so no start may follow it.
        assertNull("only completed transitions count", shadowOf(app).getNextStartedService());

        BluetoothDevice door = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:05");
        send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, door));
        assertTrue("a link the service does not hold is dropped", broadcasts("CONNECTION_STATE").isEmpty());
        send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, door));
        List<Intent> state = broadcasts("CONNECTION_STATE");
        assertEquals(1, state.size());
        // The relay puts the original ACL action string in STATUS and passes the device extra
        // through unchanged.
        assertEquals(BluetoothDevice.ACTION_ACL_DISCONNECTED, state.get(0).getStringExtra("STATUS"));
        assertEquals(door, state.get(0).getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
    }

    @Test
    public void languageChangeEndsTheProcess() {
        ShadowApplication.Wrapper registered = null;
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // If several receivers match, the last one wins; the assertion only needs one.
            if (receiver.intentFilter.hasAction(Intent.ACTION_LOCALE_CHANGED)) {
                registered = receiver;
            }
        }
        assertNotNull("Application listens for language changes", registered);

        // Restored in finally, so later tests in this JVM keep the manager they had.
        SecurityManager before = System.getSecurityManager();
        SecurityException exit = null;
        // checkPermission allows everything; checkExit throws instead, turning System.exit(status)
        // into a SecurityException with message "exit <status>" rather than ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            send(new Intent(Intent.ACTION_LOCALE_CHANGED));
        } catch (RuntimeException e) {
            // The exception may arrive wrapped, so the cause chain is walked until the first
            // SecurityException; a RuntimeException wrapping SecurityException("exit 0") yields
            // the inner one.
            for (Throwable t = e; t != null && exit == null; t = t.getCause()) {
                exit = t instanceof SecurityException ? (SecurityException) t : null;
            }
        } finally {
            System.setSecurityManager(before);
        }
        assertNotNull("the process ends", exit);
        // Status 0 matters: any other exit code fails here even though the process ended.
        assertEquals("exit 0", exit.getMessage());
        assertTrue("the change is noted for the next start", new Preference(app).get_PREF_ACTION_LOCALE_CHANGED());
    }
}
