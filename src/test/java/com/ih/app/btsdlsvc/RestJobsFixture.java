package com.ih.app.btsdlsvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ih.app.btsdlsvc.activity.digitalDoorLockActivity;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.OnResultListener;
import com.ih.app.btsdlsvc.rest.Rest;
import com.ih.app.btsdlsvc.rest.RestHelper;
import com.ih.app.btsdlsvc.rest.api.DoorLockRegisterFinalize;
import com.ih.app.btsdlsvc.rest.api.DoorLockRegisterTry;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;
import com.ih.app.btsdlsvc.serviceNew.DoorServiceUtil;
import com.ih.app.btsdlsvc.util.CommonUtil;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import standin.rest.RestServer;

/** Setup shared by the REST-backed job tests: a fresh process state, the REST replacement, a registered door. */
public final class RestJobsFixture {

    public static final String ANDROID_ID = "9774d56d682e549c";

    private RestJobsFixture() {
    }

    /** The app's statics as a new process has them, first start done, its BLE service running, the replacement up. */
    public static RestServer start() throws Exception {
        ReflectionHelpers.setStaticField(DBManager.class, "sInstance", null);
        Arrays.fill(doorGlobal.MAC_DEVICE_MAC, "");
        Arrays.fill(doorGlobal.CON_DEV, null);
        Arrays.fill(doorGlobal.CONNECTTYPE_DEVICE, doorGlobal.ConnectTypes.NONE_TYPE);
        digitalDoorLockActivity.CURRENT_INDEX = 0;
        BTConnectionService.mEnterList = null;
        BTConnectionService.mCertificationList = null;
        doorGlobal.android_id = null;
        RestServer rest = TestSupport.startRest();
        TestSupport.setAndroidId(ANDROID_ID);
        TestSupport.firstStartDone();
        RestHelper.initialize(TestSupport.app());
        Robolectric.buildService(BTConnectionService.class).create();
        return rest;
    }

    /** Runs what is due on the main looper: posted messages, broadcasts, REST results that arrived. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds; REST results arrive there from their AsyncTasks. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        boolean met;
        while (!(met = done.call()) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        assertTrue("timed out", met);
    }

    /** Makes one of the app's REST calls and returns its result, success or failure. */
    public static <T extends Rest.ResultBase> T call(Consumer<OnResultListener<T>> ask) throws Exception {
        AtomicReference<T> got = new AtomicReference<>();
        ask.accept(new OnResultListener<T>() {
            @Override
            public void onSuccess(T result) {
                got.set(result);
            }

            @Override
            public void onFailure(T result) {
                got.set(result);
            }
        });
        waitFor(() -> got.get() != null);
        return got.get();
    }

    /** A registered door: its slot, MAC, the ids the server gave, and its DB row. */
    public static final class Door {
        public int slot;
        public String mac, userId, thngId;
        public long dbId;
    }

    /**
     * A door registered as interactiveGuideActivity registers it: the DB row at bonding, the
     * server's try (ids written to the row), the finalize, and the slot's MAC preference.
     */
    public static Door registerDoor(int slot, String mac, String doorName, String userName, int smartKeys) throws Exception {
        DBManager db = DBManager.instance();
        Door door = new Door();
        door.slot = slot;
        door.mac = mac;
        door.dbId = db.connectedDev_savetoDB_Result(mac, "empty", doorGlobal.SMART_DOOR_LOCK_NMAE, doorName, userName, "12345678", "",
                90, "1.0.0", "empty", slot, 0, smartKeys, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0);
        DoorLockRegisterTry.Result tried = call(l -> DoorLockRegisterTry.ask(slot, mac, doorName, userName, doorGlobal.SMART_DOOR_LOCK_NMAE,
                false, "1.0.0", doorGlobal.DoorTypes.BOX_TYPE, "1.0.0", l));
        assertEquals("PT0000", tried.resultCode);
        door.userId = tried.getUserId();
        door.thngId = tried.thngId;
        db.update_userid(door.dbId, door.userId);
        db.update_thingid(door.dbId, door.thngId);
        db.update_icon_index(door.dbId, slot);
        DoorLockRegisterFinalize.Result done = call(l -> DoorLockRegisterFinalize.ask(slot, mac, doorName, userName,
                doorGlobal.SMART_DOOR_LOCK_NMAE, false, "1.0.0", doorGlobal.DoorTypes.BOX_TYPE, "1.0.0", l));
        assertEquals("PT0000", done.resultCode);
        new Preference(TestSupport.app()).set_PREF_KEY_LOCK_INDEX(slot, mac);
        DBManager.instance();
        return door;
    }

    /** The door slots as the main screen loads them before it opens a door's screens. */
    public static void showSlots() {
        DoorServiceUtil.loadMacDevices(TestSupport.app());
        DBManager db = DBManager.instance();
        for (int i = 0; i < 3; i++)
            doorGlobal.CON_DEV[i] = doorGlobal.MAC_DEVICE_MAC[i].equals("") ? null : db.connectedMap_dev_get(doorGlobal.MAC_DEVICE_MAC[i]);
        CommonUtil.setConnectTypes("test");
    }
}
