package com.ih.app.btsdlsvc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ih.app.btsdlsvc.TestSupport;
import com.ih.app.btsdlsvc.data.CertificationListItem;
import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.data.EnterListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** DBManager over ConnectedDevDBAdapter: a door lock stored, read, updated and deleted as the app's paths do, and its history. */
@RunWith(RobolectricTestRunner.class)
public class CoreDbTest {

    static final String A = "AA:BB:CC:DD:EE:01", B = "AA:BB:CC:DD:EE:02";

    DBManager db;

    @Before
    public void setUp() {
        TestSupport.newProcess();
        db = DBManager.instance();
    }

    /** The row registration saves at bond time, before the lock's reply and the server's ids. */
    long register(String mac, String name) {
        return db.connectedDev_savetoDB_Result(mac, "empty", "SmartDoorLock", name, "Me", "12345678", "", 0, "0.0.0", "empty",
                0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0);
    }

    @Test
    public void doorStoredReadUpdatedAndDeletedByAddress() {
        long id = register(A, "Front");
        register(B, "Back");
        ConnectedDevItem door = DBManager.instance().connectedMap_dev_get(A);
        assertEquals(id, door.getDBId());
        assertEquals("Front", door.getNickName());
        assertEquals("Me", door.getUsername());
        assertEquals("SmartDoorLock", door.getFName());
        assertEquals(1, door.getAutoOpenFlag());
        // the lock's reply keeps battery and key counts; the server's reply the ids; the slot goes to the icon column
        db.update_devinfo((int) id, 85, "1.2.3", 2, 1, 0, 0, 0);
        db.update_userid(id, "00000042");
        db.update_thingid(id, "T1");
        db.update_icon_index(id, 1);
        // renamed on the names screen: door name, user name
        db.update_nick(id, "Garage", "You");
        door = DBManager.instance().getDevItemfromAddress(A.toLowerCase());
        assertEquals(id, door.getDBId());
        assertEquals(85, door.getBattery());
        assertEquals(2, door.getSmartkeyCnt());
        assertEquals(1, door.getCarkeyCnt());
        assertEquals("00000042", door.getUserId());
        assertEquals("T1", door.getThingId());
        assertEquals(1, door.getIconIndex());
        assertEquals("Garage", door.getNickName());
        assertEquals("You", door.getUsername());
        assertEquals("Back", DBManager.instance().connectedMap_dev_get(B).getNickName());

        // deleting a door (DoorServiceUtil) removes every row of its address and its entry history, nothing of the other door's
        register(A, "Again");
        db.EnterList_savetoDB(A, "", "2024-03-05 10:00:00", 3, 1);
        db.EnterList_savetoDB(B, "", "2024-03-05 11:00:00", 3, 2);
        db.EnterList_delete(A);
        db.deleteDevItem(A);
        db = DBManager.instance();
        assertNull(db.getDevItemfromAddress(A));
        assertEquals(1, db.connectedList_dev_size());
        assertNotNull(db.connectedMap_dev_get(B));
        db.EnterList_loadfromDB();
        assertEquals(1, db.EnterList_getAll().size());
        assertEquals(2, db.EnterList_getAll().get(0).getTagType());
    }

    @Test
    public void historyKeptPerDoorNewestFirstAtMostHundred() {
        for (int i = 0; i <= 100; i++) {
            db.EnterList_savetoDB(A, "", String.format("2024-03-05 %02d:%02d:00", i / 60, i % 60), 3, 1 + i % 2);
        }
        db.EnterList_savetoDB(B, "", "2024-03-06 00:00:00", 1, 1);
        db.EnterList_loadfromDB(A);
        List<EnterListItem> entries = db.EnterList_getAll();
        assertEquals(100, entries.size());
        assertEquals("2024-03-05 01:40:00", entries.get(0).getEnterTime());
        assertEquals(1, entries.get(0).getTagType());
        assertEquals(3, entries.get(0).getCertiType());
        // the oldest row beyond the hundred was deleted
        db.EnterList_clear_all();
        db.EnterList_loadfromDB();
        assertEquals(101, db.EnterList_getAll().size());
        assertTrue(db.EnterList_getAll().stream().noneMatch(e -> e.getEnterTime().equals("2024-03-05 00:00:00")));

        // key-change history: type and tag kept per door, newest first
        db.CertificationList_savetoDB(A, "", "2024-03-05 10:00:00", 5, 1);
        db.CertificationList_savetoDB(A, "", "2024-03-05 11:00:00", 3, 2);
        db.CertificationList_savetoDB(B, "", "2024-03-05 12:00:00", 2, 1);
        db.CertificationList_loadfromDB(A);
        List<CertificationListItem> keys = db.CertificationList_getAll();
        assertEquals(2, keys.size());
        assertEquals("2024-03-05 11:00:00", keys.get(0).getCertiTime());
        assertEquals(3, keys.get(0).getCertiType());
        assertEquals(2, keys.get(0).getTagType());
        assertEquals(5, keys.get(1).getCertiType());
    }
}
