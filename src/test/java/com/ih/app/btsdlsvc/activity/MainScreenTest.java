/*
 * Drives the main door-lock screen under Robolectric against a local REST server that each test
 * starts in setUp and stops in tearDown. Each test first writes its doors through
 * RestJobsFixture.registerDoor, then builds digitalDoorLockActivity and checks its slot views, its
 * buttons and the intents it starts. Several checks read static state of the screen and of
 * doorGlobal, such as CURRENT_INDEX, SCREEN_LOCK_FREE, DEL_WORK_* and RELAOD_MAIN_PAGE_VIEW, so
 * each result depends on the order of clicks within a test. The open-door test works through
 * broadcasts: it sends the service's events and inspects the app's recorded broadcasts with
 * assertOpenRequested.
 */
package com.ih.app.btsdlsvc.activity;

import static com.ih.app.btsdlsvc.TestSupport.click;
import static com.ih.app.btsdlsvc.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.RestJobsFixture;
import com.ih.app.btsdlsvc.TestSupport;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.global.arrayutil;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.serviceNew.DoorServiceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.rest.RestServer;

/** The main screen: the stored door slots, the screens reached from it, and opening a ready door. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * MAC addresses of the two test doors; MyDoorLocksScreenTest imports both, so changing them
     * changes its doors too.
     */
    static final String MAC_A = "AA:BB:CC:DD:EE:01";
    static final String MAC_B = "AA:BB:CC:DD:EE:02";
    /**
     * Held only so that tearDown can stop the server that setUp started.
     */
    private RestServer rest;

    @Before
    public void setUp() throws Exception {
        // Starts the app and its REST server with a fixed id string; every test registers its
        // doors only after this has run.
        rest = TestSupport.startedApp("0123456789abcdef");
    }

    @After
    public void tearDown() {
        // Stops the server so the next test's setUp can start a fresh one.
        rest.stop();
    }

    @Test
    public void showsTheStoredDoorLocksWithTheirStateAndMessages() throws Exception {
        // Doors go into slots 0 and 2, which leaves slot 1 empty so the empty-slot label and the
        // register button can be checked.
        registerDoor(0, MAC_A, "Front", "Me", 0x60, 1);
        registerDoor(2, MAC_B, "Back", "Me2", 0x46, 1);
        // Queues a low-battery message for the slot 2 door only; it is expected in txtMessage once
        // that slot is chosen, not while slot 0 is current.
        arrayutil.add_GMESSAGE_ARRAY("BT", MAC_B, "100", TestSupport.app().getString(R.string.low_battery_on_doorlock));

        digitalDoorLockActivity main = Robolectric.buildActivity(digitalDoorLockActivity.class).setup().get();
        assertEquals("Front", text(main, R.id.txtDoorName0));
        assertEquals(main.getString(R.string.main_ddl_status_disconnect), text(main, R.id.txtDoorState0));
        // These checks pin the battery display: the byte 0x60 is expected to read as level 4, and
        // 0x46 as level 1 with the low marker added after a space.
        assertEquals(main.getString(R.string.screens_main_battery, 4), text(main, R.id.txtDoorBattery0));
        assertEquals(main.getString(R.string.screens_main_empty_slot), text(main, R.id.txtDoorName1));
        assertEquals("Back", text(main, R.id.txtDoorName2));
        assertEquals(main.getString(R.string.screens_main_battery, 1) + " " + main.getString(R.string.screens_main_battery_low),
                text(main, R.id.txtDoorBattery2));
        // The screen opens on slot 0, which has no queued message, so the message line is empty.
        assertEquals("", text(main, R.id.txtMessage));

        // the messages and buttons follow the chosen slot
        main.findViewById(R.id.llSlot2).performClick();
        // A slot click sets the static CURRENT_INDEX, which later clicks and the screens started
        // from here read.
        assertEquals(2, digitalDoorLockActivity.CURRENT_INDEX);
        assertEquals(main.getString(R.string.low_battery_on_doorlock), text(main, R.id.txtMessage));
        // Slot 1 is empty: register is visible, delete is gone and the one-time password button is
        // disabled.
        main.findViewById(R.id.llSlot1).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnRegister).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnDelete).getVisibility());
        assertFalse(main.findViewById(R.id.btnOneTimePwd).isEnabled());
    }

    @Test
    public void opensEachLinkedScreen() throws Exception {
        // ids holds {userId, thngId}; the door and history screens are expected to get the thing
        // id and the OTP screen the user id.
        String[] ids = registerDoor(0, MAC_A, "Front", "Me", 0x60, 1);
        digitalDoorLockActivity main = Robolectric.buildActivity(digitalDoorLockActivity.class).setup().get();

        // TestSupport.click performs the click, checks that the next started activity is the given
        // class and returns its intent.
        Intent door = click(main, R.id.btnDoorView, DoorViewActivity.class);
        assertEquals(ids[1], door.getStringExtra("THINGID"));
        assertEquals(0, door.getIntExtra("INDEX", -1));
        assertEquals(DoorViewActivity.ACTIVITY_MODE_KEY, door.getIntExtra(DoorViewActivity.EXTRA_NAME_ACTIVITY_MODE, 0));
        Intent otp = click(main, R.id.btnOneTimePwd, oneTimePwdActivity.class);
        assertEquals(MAC_A, otp.getStringExtra("MACADDRESS"));
        assertEquals(ids[0], otp.getStringExtra("USERID"));
        // Both bottom buttons pass the same three extras, so one loop checks them and picks the
        // expected target class by id.
        for (int id : new int[] { R.id.btnBottomEnterList, R.id.btnBottomKeyManage }) {
            Intent history = click(main, id, id == R.id.btnBottomEnterList ? accessHistoryActivity.class : accessKeyManagmentActivity.class);
            assertEquals(ids[1], history.getStringExtra("THINGID"));
            assertEquals(MAC_A, history.getStringExtra("MACADDRESS"));
            assertEquals("Me", history.getStringExtra("USERNICKNAME"));
        }
        click(main, R.id.btnUserGuide, UserGuideActivity.class);
        click(main, R.id.btnBottomSetting, settingActivity.class);

        // Delete stores the slot and the MAC in doorGlobal for the delete guide and finishes the
        // main screen.
        click(main, R.id.btnDelete, interactiveGuideDelActivity.class);
        assertEquals(0, doorGlobal.DEL_WORK_INDEX);
        assertEquals(MAC_A, doorGlobal.DEL_WORK_LOCK_MAC);
        assertTrue(main.isFinishing());

        // registration goes to the chosen empty slot
        main = Robolectric.buildActivity(digitalDoorLockActivity.class).setup().get();
        main.findViewById(R.id.llSlot1).performClick();
        click(main, R.id.btnRegister, doorRegistrationActivity.class);
        // Register leaves the chosen empty slot, 1, in CURRENT_INDEX for the registration screen.
        assertEquals(1, digitalDoorLockActivity.CURRENT_INDEX);
    }

    /** The door view's widget mode, reached from the main screen, is where a door's widget notice is turned off. */
    @Test
    public void widgetModeFromTheMainScreenStoresTheDoorsWidgetNotice() throws Exception {
        // Slot 1 is used here, and the widget notice preference is read by that same slot index.
        registerDoor(1, MAC_A, "Front", "Me", 0x60, 1);
        digitalDoorLockActivity main = Robolectric.buildActivity(digitalDoorLockActivity.class).setup().get();
        main.findViewById(R.id.llSlot1).performClick();
        // Auto-connect and widget both open DoorViewActivity; only the mode extra tells them
        // apart.
        Intent auto = click(main, R.id.btnDoorAutoConnect, DoorViewActivity.class);
        assertEquals(DoorViewActivity.ACTIVITY_MODE_AUTO, auto.getIntExtra(DoorViewActivity.EXTRA_NAME_ACTIVITY_MODE, 0));
        Intent widget = click(main, R.id.btnDoorWidget, DoorViewActivity.class);
        // Choosing widget mode leaves the slot's notice on; only the door view's auto switch
        // followed by pause turns it off.
        assertTrue(new Preference(main).get_PREF_KEY_SHOW_WIDGET_NOTI(1));
        ActivityController<DoorViewActivity> view = Robolectric.buildActivity(DoorViewActivity.class, widget).setup();
        view.get().findViewById(R.id.ivAuto).performClick();
        // The preference is read after pause, the point where the door view stores it.
        view.pause();
        assertFalse(new Preference(main).get_PREF_KEY_SHOW_WIDGET_NOTI(1));
    }

    /** Only polling doors and auto-connect off: the widget screen shows no switch, and leaving it keeps the stored notice. */
    @Test
    public void widgetModeWithOnlyPollingDoorsKeepsTheStoredNotice() throws Exception {
        // A V3 model door, which the my-door-locks test treats as a polling door that never
        // connects automatically.
        registerDoor("SmartDoorLock_V3", 1, MAC_A, "Front", "Me", 0x60, 1);
        // With auto-connect off as well, nothing on the widget screen offers the switch.
        new Preference(TestSupport.app()).set_PREF_KEY_AUTOCONNECTION(false);
        digitalDoorLockActivity main = Robolectric.buildActivity(digitalDoorLockActivity.class).setup().get();
        main.findViewById(R.id.llSlot1).performClick();
        Intent widget = click(main, R.id.btnDoorWidget, DoorViewActivity.class);
        ActivityController<DoorViewActivity> view = Robolectric.buildActivity(DoorViewActivity.class, widget).setup();
        assertEquals(View.GONE, view.get().findViewById(R.id.ivAuto).getVisibility());
        view.pause();
        assertTrue(new Preference(main).get_PREF_KEY_SHOW_WIDGET_NOTI(1));
    }

    /** Ready door → open button → ACTION_RECV_OPEN_DOOR (device, VALUE 2) for the service; auto-open rests on it. */
    @Test
    public void readyDoorIsOpenedThroughTheService() throws Exception {
        registerDoor(0, MAC_A, "Front", "Me", 0x60, 1);
        registerDoor(1, MAC_B, "Back", "Me2", 0x60, 1);
        // The device for MAC_B, the slot 1 door, carried by the broadcasts and expected in the
        // open request.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC_B);
        ActivityController<digitalDoorLockActivity> screen = Robolectric.buildActivity(digitalDoorLockActivity.class).setup();
        digitalDoorLockActivity main = screen.get();
        // No door has been reported ready yet, so open stays disabled.
        assertFalse(main.findViewById(R.id.btnOpenDoor).isEnabled());

        // the service reports the door ready while the screen is on top
        DoorServiceUtil.sendDoorOpenEnable(main, device, "ti.android.ble.common.ACTION_CALL_OPEN_DOOR_FOR_MOVE");
        // Idling the main looper delivers the broadcast to the screen's receiver before the checks
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        // The ready report selects the slot whose MAC matches the device, slot 1, and shows it as
        // ready.
        assertEquals(1, digitalDoorLockActivity.CURRENT_INDEX);
        assertEquals(main.getString(R.string.screens_main_ready), text(main, R.id.txtDoorState1));
        main.findViewById(R.id.btnOpenDoor).performClick();
        assertOpenRequested(device);
        // After one request the button is disabled again, so a second click sends nothing until
        // the next ready report.
        assertFalse(main.findViewById(R.id.btnOpenDoor).isEnabled());

        // the door reports it opened
        Intent opened = new Intent("ti.android.ble.common.ACTION_CALL_OPEN_DOOR_STATE").putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        main.sendBroadcast(opened);
        shadowOf(Looper.getMainLooper()).idle();
        // The opened report returns the slot to the disconnected state.
        assertEquals(main.getString(R.string.main_ddl_status_disconnect), text(main, R.id.txtDoorState1));

        // a V2/V3 door announced early can be asked to open at once
        main.sendBroadcast(new Intent("ti.android.ble.common.ACTION_CALL_OPEN_DOOR_BEFORE").putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        // The early announcement enables open again without a ready report.
        main.findViewById(R.id.btnOpenDoor).performClick();
        assertOpenRequested(device);

        // not on top: the service starts the screen with the door, and the lock check is skipped once
        screen.pause();
        DoorServiceUtil.sendDoorOpenEnable(main, device, "ti.android.ble.common.ACTION_CALL_OPEN_DOOR_FOR_MOVE");
        assertTrue(main.isFinishing());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(digitalDoorLockActivity.class.getName(), start.getComponent().getClassName());
        // SCREEN_LOCK_FREE is set for the started screen and cleared once it is created, so the
        // skip covers one start only.
        assertTrue(digitalDoorLockActivity.SCREEN_LOCK_FREE);
        digitalDoorLockActivity started = Robolectric.buildActivity(digitalDoorLockActivity.class, start).setup().get();
        assertFalse(digitalDoorLockActivity.SCREEN_LOCK_FREE);
        started.findViewById(R.id.btnOpenDoor).performClick();
        assertOpenRequested(device);
    }

    @Test
    public void startWithSyncQueuesNeedSyncUntilASyncReloadsThePage() throws Exception {
        // the lock holds two phones, the server knows one user
        registerDoor(0, MAC_A, "Front", "Me", 0x60, 2);
        // Two smart keys on the lock against the one user the server knows are expected to raise
        // the need-sync message.
        String needSync = TestSupport.app().getString(R.string.need_sync_on_doorlock);
        Intent start = new Intent(TestSupport.app(), digitalDoorLockActivity.class)
                .putExtra(digitalDoorLockActivity.START_OPTION, digitalDoorLockActivity.START_WITHSYNC);
        ActivityController<digitalDoorLockActivity> screen = Robolectric.buildActivity(digitalDoorLockActivity.class, start).setup();
        // The sync result arrives asynchronously; waitFor polls until a message has been queued.
        TestSupport.waitFor(() -> !arrayutil.GMESSAGE_ARRAY.isEmpty());
        // The message line is filled on resume, so a pause/resume is needed to show the queued
        // message.
        screen.pause().resume();
        assertEquals(needSync, text(screen.get(), R.id.txtMessage));

        // The reload flag makes the next resume redraw the page, which clears the message and
        // resets the flag.
        doorGlobal.RELAOD_MAIN_PAGE_VIEW = true;
        screen.pause().resume();
        assertEquals("", text(screen.get(), R.id.txtMessage));
        assertFalse(doorGlobal.RELAOD_MAIN_PAGE_VIEW);
    }

    /**
     * Takes the last open-door request among the app's recorded broadcasts and checks that it
     * carries the device and VALUE 2. Clearing the recorded broadcasts at the end means the next
     * call sees only requests sent after this one; without the clear, an earlier request would
     * satisfy a later check.
     */
    private static void assertOpenRequested(BluetoothDevice device) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = null;
        for (Intent i : sent)
            if ("ti.android.ble.common.ACTION_RECV_OPEN_DOOR".equals(i.getAction()))
                last = i;
        assertNotNull("no open request", last);
        assertEquals(device, last.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        assertEquals(2, last.getIntExtra("VALUE", 0));
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
    }

    /** A door as registration leaves it (RestJobsFixture.registerDoor); returns {userId, thngId}. */
    static String[] registerDoor(int slot, String mac, String doorName, String userName, int battery, int smartKeys) throws Exception {
        // The default model is "SmartDoorLock", which the screens treat as a connecting door,
        // unlike the V3 model in the widget test.
        return registerDoor("SmartDoorLock", slot, mac, doorName, userName, battery, smartKeys);
    }

    static String[] registerDoor(String model, int slot, String mac, String doorName, String userName, int battery, int smartKeys) throws Exception {
        // The fixture registers the door on the server and on the phone; only the two ids are
        // returned, in the order {userId, thngId}.
        RestJobsFixture.Door door = RestJobsFixture.registerDoor(model, slot, mac, doorName, userName, battery, smartKeys);
        return new String[] { door.userId, door.thngId };
    }
}
