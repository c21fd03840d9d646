package com.ih.app.btsdlsvc.serviceNew;

import static com.ih.app.btsdlsvc.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.app.ActivityManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.TestSupport;
import com.ih.app.btsdlsvc.activity.accessKeyManagmentActivity;
import com.ih.app.btsdlsvc.activity.doorRegistrationActivity;
import com.ih.app.btsdlsvc.activity.interactiveGuideDoorSyncActivity;
import com.ih.app.btsdlsvc.activity.interactiveGuideMutiDelActivity;
import com.ih.app.btsdlsvc.activity.mydoorlockActivity;
import com.ih.app.btsdlsvc.activity.regPersonInfoEditAcitivty;
import com.ih.app.btsdlsvc.activity.settingActivity;
import com.ih.app.btsdlsvc.activity.interactiveGuideDelActivity;
import com.ih.app.btsdlsvc.activity.oneTimePwdActivity;
import com.ih.app.btsdlsvc.activity.interactiveGuideActivity;
import com.ih.app.btsdlsvc.activity.registrationCompletionActivity;
import com.ih.app.btsdlsvc.activity.RegistrationFailureSolutionActivity;
import com.ih.app.btsdlsvc.activity.digitalDoorLockActivity;
import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.list.inOutItem;
import com.ih.app.btsdlsvc.rest.api.UsersGet;
import com.ih.app.btsdlsvc.usercls.ItemDoorLockUser;
import com.ih.app.btsdlsvc.util.CommonUtil;
import com.ih.app.btsdlsvc.service.DBManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.lock.DoorLock;
import standin.rest.RestServer;

/** The Bluetooth jobs, through the app's screens and BTConnectionService, against the stand-in lock. */
@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {

    static final String MAC = "AA:BB:CC:DD:EE:FF";

    RestServer rest;
    DoorLock lock;
    ServiceController<BTConnectionService> service;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        rest = TestSupport.startRest();
        TestSupport.appStarted();
        // the user has the app's screens in front
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                TestSupport.app().getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ReflectionHelpers.setField(process, "processState", 2);
        shadowOf(TestSupport.app().getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        service = TestSupport.serviceStarted();
    }

    @After
    public void tearDown() {
        SCREENS.clear();
        rest.stop();
    }

    /**
     * The screen from's next started screen of the wanted class, created and resumed as Android
     * does; from is paused and stopped, and destroyed when it finished itself.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> wanted, long fakeMillis) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(wanted.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        }, fakeMillis);
        assertNotNull(wanted.getSimpleName() + " not started", found[0]);
        ActivityController<?> old = SCREENS.get(from);
        if (old != null && !from.isDestroyed()) {
            old.pause().stop();
            if (from.isFinishing()) {
                old.destroy();
            }
        }
        return open(wanted, found[0]);
    }

    static final java.util.Map<Activity, ActivityController<?>> SCREENS = new java.util.HashMap<>();

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        SCREENS.put(controller.get(), controller);
        return controller.get();
    }

    /** A screen started for a result finished: its caller gets the result, as Android hands it back. */
    static void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        SCREENS.get(finished).pause().stop().destroy();
    }

    /** Names entered, the guide's pages turned and its start button pressed: the guide as it runs. */
    interactiveGuideActivity startRegistration(String user) throws InterruptedException {
        doorRegistrationActivity names = open(doorRegistrationActivity.class, null);
        ((EditText) names.findViewById(R.id.etInputUserNickName)).setText(user);
        names.findViewById(R.id.btnNext).performClick();
        interactiveGuideActivity guide = next(names, interactiveGuideActivity.class, 100);
        for (int page = 0; page < 3; page++) {
            guide.findViewById(R.id.btnNext).performClick();
            waitFor(() -> false, 200);
        }
        guide.findViewById(R.id.guidefaringbtn).performClick();
        return guide;
    }

    /** A lock in registration mode, registered through the screens; the result's confirm leads to the main screen. */
    digitalDoorLockActivity register(String lockName, String user) throws Exception {
        lock = new DoorLock(MAC, lockName);
        lock.setRegistrationMode(true);
        lock.setPresent(true);
        registrationCompletionActivity result = next(startRegistration(user), registrationCompletionActivity.class, 20000);
        assertEquals(100, doorGlobal.REG_DEL_DOOR_RESULT_CODE);
        result.findViewById(R.id.btnConfirm).performClick();
        return next(result, digitalDoorLockActivity.class, 100);
    }

    static ConnectedDevItem door() {
        return DBManager.instance().connectedMap_dev_get(MAC);
    }

    String serverGetQuietly(String path) {
        try {
            return serverGet(path);
        } catch (Exception e) {
            return "";
        }
    }

    /** What the server keeps, read as the app's REST client reads it. */
    String serverGet(String path) throws Exception {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(
                TestSupport.app().getSharedPreferences("Setting", 0).getString("targetApiUrl", "") + path).openConnection();
        try (java.io.InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    @Test
    public void registerDoor() throws Exception {
        register("SmartDoorLock_V3", "me");
        ConnectedDevItem door = door();
        assertEquals(1, lock.getPhones().size());
        assertEquals(lock.getPhones().get(0), door.getUserId());
        assertEquals(MAC, new com.ih.app.btsdlsvc.data.Preference(TestSupport.app()).get_PREF_KEY_LOCK_INDEX(0));
        assertNotNull(lock.getTimeSet());
        assertTrue(serverGet("thngs/" + door.getThingId() + "/users").contains("\"userNickName\":\"me\""));
    }

    /** The app's own read of the server's user list for this phone (battery level included). */
    static UsersGet.Result.User serverUser() throws Exception {
        UsersGet.Result got = TestSupport.call(UsersGet::ask);
        assertEquals(1, got.counts);
        return got.users[0];
    }

    /**
     * The registered auto-connect door comes in range while the app is in the background: the
     * service connects it and brings up the main screen ready to open it; it opens on the tap; the
     * entry and the battery level are kept and uploaded.
     */
    @Test
    public void autoConnectAndOpenOnApproach() throws Exception {
        digitalDoorLockActivity first = register("SmartDoorLock", "me");
        assertEquals(1, door().getAutoOpenFlag());
        SCREENS.get(first).pause().stop(); // Home
        lock.setPresent(false);
        lock.setBattery(85);
        waitFor(() -> false, 1000);
        lock.setPresent(true);
        digitalDoorLockActivity main = next(first, digitalDoorLockActivity.class, 20000);
        assertEquals("connected", main.getIntent().getStringExtra("connection"));
        View open = main.findViewById(R.id.btnOpenDoor);
        assertTrue(open.isEnabled());
        open.performClick();
        String logs = "thngs/" + door().getThingId() + "/logs";
        waitFor(() -> serverGetQuietly(logs).contains("DIN"), 10000);
        assertTrue(serverGet(logs).contains("\"entDstnct\":\"DIN\""));
        assertEquals(List.of(0x40, 0x88, 0x8C, 0x04, 0x88), lock.getReceived().subList(0, 5));
        assertEquals(1, lock.getEntryHistory().size());
        DBManager db = DBManager.instance();
        db.EnterList_clear_all();
        db.EnterList_loadfromDB(MAC);
        assertEquals(1, db.EnterList_getAll().size());
        assertEquals(1, db.EnterList_getAll().get(0).getTagType());
        assertEquals(85, door().getBattery());
        assertEquals(3, serverUser().batteryLevel);
    }

    /** Registered, then connected again while the main screen runs: the main screen offers to open it. */
    digitalDoorLockActivity readyDoor(String lockName) throws Exception {
        digitalDoorLockActivity main = register(lockName, "me");
        View open = main.findViewById(R.id.btnOpenDoor);
        waitFor(open::isEnabled, 20000);
        assertTrue(open.isEnabled());
        return main;
    }

    /** One-time passwords: the screen reads the lock's slots, a new one is set, read back and reported. */
    @Test
    public void oneTimePasswordSetAndRead() throws Exception {
        digitalDoorLockActivity main = readyDoor("SmartDoorLock");
        main.findViewById(R.id.btnOneTimePwd).performClick();
        oneTimePwdActivity otp = next(main, oneTimePwdActivity.class, 100);
        waitFor(() -> lock.getReceived().contains(0xC4), 2000);
        ((EditText) otp.findViewById(R.id.txtOneTimePwd)).setText("4711");
        otp.findViewById(R.id.btnEdit).performClick();
        waitFor(() -> otp.findViewById(R.id.txtRevPwd) != null, 3000);
        assertEquals(Map.of(1, "4711"), lock.getOneTimePasswords());
        assertEquals(4, ((TextView) otp.findViewById(R.id.txtRevPwd)).getText().length());
        String alarms = "thngs/" + door().getThingId() + "/alarms";
        waitFor(() -> serverGetQuietly(alarms).contains("OTP"), 5000);
        assertTrue(serverGet(alarms).contains("\"alarmObject\":\"OTP\""));
    }

    /**
     * Someone came in with a card; a V3 lock connects while the main screen runs: its key counts,
     * key changes and entries are read, kept, uploaded and shown in the local history.
     */
    @Test
    public void v3KeyCountsAndHistory() throws Exception {
        digitalDoorLockActivity main = register("SmartDoorLock_V3", "me");
        lock.setKeyCount(DoorLock.PASSWORD, 2);
        lock.setKeyCount(DoorLock.CARD, 1);
        lock.open(DoorLock.CARD, DoorLock.CAME_IN);
        // nothing scans for a polling door after its registration: Bluetooth is switched on again
        TestSupport.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        waitFor(() -> false, 100);
        for (Intent start; (start = shadowOf((android.app.Application) TestSupport.app()).getNextStartedService()) != null; ) {
            service.withIntent(start).startCommand(0, 2);
        }
        waitFor(() -> lock.getReceived().contains(0x88), 10000);
        assertEquals(List.of(0x8C, 0xCC, 0xD0, 0xD4, 0xC0, 0x88), lock.getReceived().subList(2, 8));
        assertNotNull(lock.getTimeSet());
        ConnectedDevItem door = door();
        assertEquals(2, door.getUserpwdCnt());
        assertEquals(1, door.getCarkeyCnt());
        assertEquals(1, door.getSmartkeyCnt());
        String logs = "thngs/" + door.getThingId() + "/logs";
        waitFor(() -> serverGetQuietly(logs).contains("CRDIN"), 5000);
        assertTrue(serverGet(logs).contains("\"entDstnct\":\"CRDIN\""));

        main.findViewById(R.id.btnBottomKeyManage).performClick();
        accessKeyManagmentActivity history = next(main, accessKeyManagmentActivity.class, 100);
        waitFor(() -> false, 600);
        ListView entries = history.findViewById(R.id.lvInOut);
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            types.add(((inOutItem) entries.getAdapter().getItem(i)).Certi_type);
        }
        assertTrue(types.toString(), types.contains(DoorLock.CARD));
        ListView keys = history.findViewById(R.id.lvAlarm);
        assertEquals(1, keys.getAdapter().getCount()); // the phone added at registration
        // shown again, the same one key change
        history.onBackPressed();
        SCREENS.get(history).pause().stop().destroy();
        SCREENS.get(main).restart().resume();
        main.findViewById(R.id.btnBottomKeyManage).performClick();
        accessKeyManagmentActivity again = next(main, accessKeyManagmentActivity.class, 100);
        waitFor(() -> false, 600);
        assertEquals(1, ((ListView) again.findViewById(R.id.lvAlarm)).getAdapter().getCount());
    }

    /** The app's own dialog with the given button, once it shows. */
    static Dialog dialogWith(int button, long fakeMillis) throws InterruptedException {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(button) != null;
        }, fakeMillis);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing() && d.findViewById(button) != null);
        return d;
    }

    /** Delete my door: the lock in delete mode deletes the phone, the app unpairs and forgets it, the server deletes the user. */
    @Test
    public void deleteMyDoor() throws Exception {
        digitalDoorLockActivity main = readyDoor("SmartDoorLock");
        String thing = door().getThingId(), user = door().getUserId();
        main.findViewById(R.id.btnDelete).performClick();
        interactiveGuideDelActivity guide = next(main, interactiveGuideDelActivity.class, 100);
        lock.setRegistrationMode(true); // the lock's delete mode: advertises 5, answers status 3
        for (int page = 0; page < 2; page++) {
            guide.findViewById(R.id.btnNext).performClick();
            waitFor(() -> false, 200);
        }
        Dialog confirm = dialogWith(R.id.popup_bt_ok, 10000);
        assertEquals(guide.getString(R.string.MsgYes), ((TextView) confirm.findViewById(R.id.popup_bt_ok)).getText().toString());
        confirm.findViewById(R.id.popup_bt_ok).performClick();
        next(guide, registrationCompletionActivity.class, 10000);
        assertEquals(200, doorGlobal.REG_DEL_DOOR_RESULT_CODE);
        assertTrue(lock.getPhones().isEmpty());
        assertEquals(BluetoothDevice.BOND_NONE, lock.getDevice().getBondState());
        assertEquals(null, door());
        assertEquals("", new com.ih.app.btsdlsvc.data.Preference(TestSupport.app()).get_PREF_KEY_LOCK_INDEX(0));
        assertFalse(serverGet("thngs/" + thing + "/users").contains(user));
    }

    /** Another phone registered at the same door lock on the server; its 8-digit user id. */
    String otherPhone(String nickName) throws Exception {
        String now = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date());
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("macaddrId", MAC);
        body.addProperty("mobilDevceNo", CommonUtil.getEncAesValue(now, "another-phone-" + nickName));
        body.addProperty("createAt", now);
        body.addProperty("userNickName", nickName);
        body.addProperty("useYn", "Y");
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(
                TestSupport.app().getSharedPreferences("Setting", 0).getString("targetApiUrl", "") + "registers").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.getOutputStream().write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try (java.io.InputStream in = http.getInputStream()) {
            String reply = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            return com.google.gson.JsonParser.parseString(reply).getAsJsonObject().get("userId").getAsString().substring(3);
        }
    }

    /** Settings, my door locks, the door's user list, as the user goes there from the main screen. */
    regPersonInfoEditAcitivty usersOf(digitalDoorLockActivity main) throws Exception {
        main.findViewById(R.id.btnBottomSetting).performClick();
        settingActivity settings = next(main, settingActivity.class, 100);
        settings.findViewById(R.id.ibMyDoorLock).performClick();
        mydoorlockActivity doors = next(settings, mydoorlockActivity.class, 100);
        LinearLayout rows = doors.findViewById(R.id.llMyDoorLockList);
        waitFor(() -> rows.getChildCount() > 0, 5000);
        rows.getChildAt(0).findViewById(R.id.ibRegPersonInfo).performClick();
        regPersonInfoEditAcitivty users = next(doors, regPersonInfoEditAcitivty.class, 100);
        LinearLayout list = users.findViewById(R.id.userList);
        waitFor(() -> list.getChildCount() > 0, 5000);
        return users;
    }

    /** The door's users listed; another phone's user checked and deleted: the lock deletes that phone, the server that user. */
    @Test
    public void listUsersAndDeleteSome() throws Exception {
        digitalDoorLockActivity main = register("SmartDoorLock", "me");
        // the registration's last step, which deletes older users of the door on the server, is done
        waitFor(TestSupport::restIdle, 5000);
        assertTrue(TestSupport.restIdle());
        String me = door().getUserId(), guest = otherPhone("guest");
        lock.addPhone(guest);
        regPersonInfoEditAcitivty users = usersOf(main);
        LinearLayout list = users.findViewById(R.id.userList);
        waitFor(() -> list.getChildCount() == 2, 5000);
        assertEquals(2, list.getChildCount());
        assertEquals(me, ((ItemDoorLockUser) list.getChildAt(0)).getUserId());
        users.findViewById(R.id.txtEdit).performClick();
        list.getChildAt(1).findViewById(R.id.checkSelection).performClick();
        users.findViewById(R.id.txtEdit).performClick();
        interactiveGuideMutiDelActivity guide = next(users, interactiveGuideMutiDelActivity.class, 100);
        lock.setRegistrationMode(true); // the lock's delete mode
        for (int page = 0; page < 2; page++) {
            guide.findViewById(R.id.btnNext).performClick();
            waitFor(() -> false, 200);
        }
        waitFor(guide::isFinishing, 15000);
        returnResult(users, guide);
        waitFor(() -> list.getChildCount() == 1 && users.findViewById(R.id.txtEdit).isEnabled(), 5000);
        assertEquals(me, ((ItemDoorLockUser) list.getChildAt(0)).getUserId());
        assertEquals(List.of(me), lock.getPhones());
        String onServer = serverGet("thngs/" + door().getThingId() + "/users");
        assertTrue(onServer.contains(me));
        assertFalse(onServer.contains(guest));
        // the delete's alarm, under the door's thing id
        String alarms = serverGet("thngs/" + door().getThingId() + "/alarms");
        assertTrue(alarms, alarms.contains("\"alarmDstnct\":\"KEY_DEL\""));
    }

    /** The lock holds a phone the server no longer knows: the sync reads the lock's user ids and deletes that phone. */
    @Test
    public void syncLockUsersWithServer() throws Exception {
        digitalDoorLockActivity main = register("SmartDoorLock_V3", "me");
        String me = door().getUserId();
        lock.addPhone("10009999");
        regPersonInfoEditAcitivty users = usersOf(main);
        users.findViewById(R.id.btnSync).performClick();
        interactiveGuideDoorSyncActivity guide = next(users, interactiveGuideDoorSyncActivity.class, 100);
        lock.setRegistrationMode(true);
        for (int page = 0; page < 2; page++) {
            guide.findViewById(R.id.btnNext).performClick();
            waitFor(() -> false, 200);
        }
        next(guide, registrationCompletionActivity.class, 20000);
        assertEquals(300, doorGlobal.REG_DEL_DOOR_RESULT_CODE);
        assertEquals(List.of(me), lock.getPhones());
    }

    /** A lock that already holds 8 phones refuses the registration: failure with REG_OVER_8, no local row, no bond. */
    @Test
    public void fullLockRefusesRegistration() throws Exception {
        lock = new DoorLock(MAC, "SmartDoorLock_V3");
        for (int phone = 1; phone <= 8; phone++) {
            lock.addPhone("2000000" + phone);
        }
        shadowOf(lock.getDevice()).setBondState(BluetoothDevice.BOND_NONE); // those are other phones
        lock.setRegistrationMode(true);
        lock.setPresent(true);
        next(startRegistration("me"), registrationCompletionActivity.class, 20000);
        assertEquals(110, doorGlobal.REG_DEL_DOOR_RESULT_CODE);
        assertEquals(doorGlobal.REG_DEL_RESULT_TYPE.REG_OVER_8, doorGlobal.REG_DEL_DOOR_RESULT_REASON);
        assertEquals(8, lock.getPhones().size());
        assertEquals(null, door());
        assertEquals(BluetoothDevice.BOND_NONE, lock.getDevice().getBondState());
    }

    /** A lock that takes the link but never answers: the guide waits, the user backs out, the failure result and its help follow. */
    @Test
    public void silentLockFailsRegistration() throws Exception {
        lock = new DoorLock(MAC, "SmartDoorLock_V3");
        lock.setRegistrationMode(true);
        lock.setSilent(true);
        lock.setPresent(true);
        interactiveGuideActivity guide = startRegistration("me");
        waitFor(() -> false, 15000);
        assertTrue(lock.getReceived().contains(0x40));
        assertTrue(lock.getPhones().isEmpty());
        assertEquals(null, shadowOf(guide).getNextStartedActivity());

        guide.onBackPressed();
        registrationCompletionActivity result = next(guide, registrationCompletionActivity.class, 1000);
        assertEquals(110, doorGlobal.REG_DEL_DOOR_RESULT_CODE);
        result.findViewById(R.id.txtLinkMessage).performClick();
        next(result, RegistrationFailureSolutionActivity.class, 100);
    }
}
