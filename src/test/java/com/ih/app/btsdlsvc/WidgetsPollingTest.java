/*
 * Drives the polling widget against a registered V3 door held in slot 0, with the app started
 * once, a door that accepts the test user's phone, the service running, and widget 5 placed and
 * configured. A tap on the widget image switches it to the scanning drawable. Within 5000 ms of
 * looper time the door must receive 0x8C and then 0x04, record an entry, and leave the widget on
 * the connected drawable. The second test sends an open report straight to a provider with no
 * cached widget ids and expects showTime to be set.
 */
package com.ih.app.btsdlsvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ih.app.btsdlsvc.PoC.GlobalConstants;
import com.ih.app.btsdlsvc.activity.PollingWidgetConfigureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import standin.lock.DoorLock;

/** The polling widget (PollingWidgetProvider) opens a V3 door within the service's timed scan. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsPollingTest {
    static final String MAC = "AA:BB:CC:DD:EE:02";

    @Before
    public void setUp() {
        TestSupport.newProcess();
    }

    /** The layout shown: each has its own image. */
    private static int image(View widget) {
        // Each state is compared by the resource id its drawable was created from:
        // ic_lock_idle_lock when idle, ic_popup_sync while scanning, ic_lock_lock when connected.
        return shadowOf(((ImageView) widget.findViewById(R.id.widget_iv)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tapScansAndOpensTheReadyDoor() {
        // autoOpen 0 leaves auto-connection off, so only the scan started by the tap reaches the
        // door.
        WidgetsFixture.door(MAC, "SmartDoorLock_V3", "Back", 0);
        TestSupport.appStarted();
        DoorLock lock = new DoorLock(MAC, "SmartDoorLock_V3");
        lock.addPhone(WidgetsFixture.USER);
        lock.setPresent(true);
        TestSupport.serviceStarted();
        int id = WidgetsFixture.place(PollingWidgetProvider.class, 5);
        // The configure screen is created for the same widget id; idle(200) then lets 200 ms of
        // looper time pass for the widget's updates.
        Robolectric.buildActivity(PollingWidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).create();
        TestSupport.idle(200);

        View idle = WidgetsFixture.view(id);
        assertEquals(android.R.drawable.ic_lock_idle_lock, image(idle));
        assertEquals("Back", ((TextView) idle.findViewById(R.id.widget_doorname_tv)).getText().toString());

        idle.findViewById(R.id.widget_iv).performClick();
        // The clock stays unmoved here, so the scanning image is checked before any timed step of
        // the scan runs.
        TestSupport.idle(0);
        assertEquals("scanning", android.R.drawable.ic_popup_sync, image(WidgetsFixture.view(id)));

        TestSupport.waitFor(() -> lock.getReceived().contains(0x04), 5000);
        List<Integer> received = lock.getReceived();
        // Only the first two bytes are checked; the assertion message reads them as the status
        // request followed at once by the open request, and later bytes may follow.
        assertEquals("status asked, then the open request at once", List.of(0x8C, 0x04), received.subList(0, 2));
        assertEquals(DoorLock.CAME_IN, lock.getEntryHistory().get(0).detail);
        TestSupport.idle(100);
        assertEquals("connected", android.R.drawable.ic_lock_lock, image(WidgetsFixture.view(id)));
    }

    /** The door's open report reaches a new process before any widget update has cached the widget ids. */
    @Test
    public void doorOpenReportedBeforeTheWidgetIdsAreKnown() {
        // The same null a new process has: the provider must handle the report without a cached id
        // array.
        PollingWidgetProvider.appWidgetIds = null;
        // The report names the same MAC that POLLING_OPEN_MAC holds.
        GlobalConstants.POLLING_OPEN_MAC = MAC;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        new PollingWidgetProvider().onReceive(TestSupport.app(),
                new Intent("ti.android.ble.common.ACTION_CALL_OPEN_DOOR_STATE").putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // newProcess resets showTime to null, so a non-null value can only come from this
        // onReceive.
        assertNotNull("the open is shown for a while", ReflectionHelpers.getStaticField(PollingWidgetProvider.class, "showTime"));
    }
}
