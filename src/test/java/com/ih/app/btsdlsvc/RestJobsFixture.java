package com.ih.app.btsdlsvc;

import static org.junit.Assert.assertEquals;

import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.rest.api.DoorLockRegisterFinalize;
import com.ih.app.btsdlsvc.rest.api.DoorLockRegisterTry;
import com.ih.app.btsdlsvc.service.DBManager;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;
import com.ih.app.btsdlsvc.serviceNew.DoorServiceUtil;
import com.ih.app.btsdlsvc.util.CommonUtil;

import org.robolectric.Robolectric;

import standin.rest.RestServer;

/** Setup shared by the REST-backed job tests: a new process, the REST replacement, a registered door. */
public final class RestJobsFixture {

    public static final String ANDROID_ID = "9774d56d682e549c";

    private RestJobsFixture() {
    }

    /** A new process after the first start, its BLE service running, the replacement up. */
    public static RestServer start() throws Exception {
        RestServer rest = TestSupport.startedApp(ANDROID_ID);
        Robolectric.buildService(BTConnectionService.class).create();
        return rest;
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
        return registerDoor(doorGlobal.SMART_DOOR_LOCK_NMAE, slot, mac, doorName, userName, 90, smartKeys);
    }

    public static Door registerDoor(String model, int slot, String mac, String doorName, String userName, int battery, int smartKeys) throws Exception {
        DBManager db = DBManager.instance();
        Door door = new Door();
        door.slot = slot;
        door.mac = mac;
        door.dbId = db.connectedDev_savetoDB_Result(mac, "empty", model, doorName, userName, "12345678", "",
                battery, "1.0.0", "empty", slot, 0, smartKeys, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0);
        DoorLockRegisterTry.Result tried = TestSupport.call(l -> DoorLockRegisterTry.ask(slot, mac, doorName, userName, model,
                false, "1.0.0", doorGlobal.DoorTypes.BOX_TYPE, "1.0.0", l));
        assertEquals("PT0000", tried.resultCode);
        door.userId = tried.getUserId();
        door.thngId = tried.thngId;
        db.update_userid(door.dbId, door.userId);
        db.update_thingid(door.dbId, door.thngId);
        db.update_icon_index(door.dbId, slot);
        DoorLockRegisterFinalize.Result done = TestSupport.call(l -> DoorLockRegisterFinalize.ask(slot, mac, doorName, userName,
                model, false, "1.0.0", doorGlobal.DoorTypes.BOX_TYPE, "1.0.0", l));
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
