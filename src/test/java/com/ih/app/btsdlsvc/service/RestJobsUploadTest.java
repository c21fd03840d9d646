/*
 * Checks that what a door reports reaches the REST server, as read back through the app's own
 * query clients. Each test registers a door through RestJobsFixture on a server started before it
 * and stopped after it. It sets the static state that BTConnectionService keeps (battery, entry
 * list, key-change list), then triggers the upload either with DoorServiceUtil.saveEnterRecord or
 * with message 1500 to BTConnectionService.mHandler. It runs the pending looper work before
 * querying LogsGet, KeyGet, UsersGet and AlarmGet through TestSupport.call.
 */
package com.ih.app.btsdlsvc.service;

import static com.ih.app.btsdlsvc.TestSupport.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.os.Message;

import com.ih.app.btsdlsvc.RestJobsFixture;
import com.ih.app.btsdlsvc.TestSupport;
import com.ih.app.btsdlsvc.data.CertificationListItem;
import com.ih.app.btsdlsvc.data.EnterListItem;
import com.ih.app.btsdlsvc.rest.api.AlarmGet;
import com.ih.app.btsdlsvc.rest.api.KeyGet;
import com.ih.app.btsdlsvc.rest.api.LogsGet;
import com.ih.app.btsdlsvc.rest.api.LogsPost;
import com.ih.app.btsdlsvc.rest.api.UsersGet;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;
import com.ih.app.btsdlsvc.serviceNew.DoorServiceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import standin.rest.RestServer;

/** SendReceiver uploads what the door reported to the server. */
@RunWith(RobolectricTestRunner.class)
public class RestJobsUploadTest {

    /**
     * Server for the current test only, replaced in each setUp.
     */
    private RestServer rest;

    @Before
    public void setUp() throws Exception {
        rest = RestJobsFixture.start();
    }

    @After
    public void tearDown() {
        // Stopped after every test, so the next test's queries see only what its own run posted.
        rest.stop();
    }

    /** An entry the door reported (DoorServiceUtil.saveEnterRecord) reaches the server: log, battery level, key counts. */
    @Test
    public void entryUploadsLogBatteryAndKeyCounts() throws Exception {
        // The last argument is the key count that comes back as numOfBTkey 2 below.
        RestJobsFixture.Door door = RestJobsFixture.registerDoor(0, "AA:BB:CC:00:00:01", "Front", "Kim", 2);
        // Set before the save, because the upload takes the battery level from this static field;
        // 85 is expected to arrive as batteryLevel 3.
        BTConnectionService.mBattery = 85;
        // Event type 1 is posted as DIN here, while type 2 in the next test is posted as DOT.
        DoorServiceUtil.saveEnterRecord(TestSupport.app(), BluetoothAdapter.getDefaultAdapter().getRemoteDevice(door.mac), 1);
        // The uploads run as posted work, so the looper must run them before the server is read.
        TestSupport.idle(0);

        // call turns the listener-based ask into a returned result.
        LogsGet.Result logs = call(l -> LogsGet.ask(door.thngId, l));
        assertEquals(1, logs.logs.length);
        assertEquals(LogsPost.InOut.DIN, logs.logs[0].entDstnct);
        assertEquals("Kim", logs.logs[0].userNickName);
        KeyGet.Result keys = call(l -> KeyGet.ask(door.thngId, l));
        assertEquals(2, keys.thngs[0].numOfBTkey);
        UsersGet.Result users = call(UsersGet::ask);
        assertEquals(3, users.users[0].batteryLevel);
    }

    /** An exit is posted as DOT, and key counts only when the door holds smart keys. */
    @Test
    public void exitWithoutSmartKeysPostsNoKeyCounts() throws Exception {
        // A key count of 0 means the door holds no smart keys, so no key counts should be posted.
        RestJobsFixture.Door door = RestJobsFixture.registerDoor(0, "AA:BB:CC:00:00:01", "Front", "Kim", 0);
        DoorServiceUtil.saveEnterRecord(TestSupport.app(), BluetoothAdapter.getDefaultAdapter().getRemoteDevice(door.mac), 2);
        TestSupport.idle(0);

        LogsGet.Result logs = call(l -> LogsGet.ask(door.thngId, l));
        assertEquals(LogsPost.InOut.DOT, logs.logs[0].entDstnct);
        // With no counts posted, the key query is checked only by the result code it answers with.
        assertEquals("PT0206", TestSupport.<KeyGet.Result>call(l -> KeyGet.ask(door.thngId, l)).resultCode);
    }

    /** After a V3 history read (BTConnectionService message 1500) the entries and key changes go up in bulk, with a battery alarm. */
    @Test
    public void historyReadUploadsBulkLogsAndAlarms() throws Exception {
        RestJobsFixture.Door door = RestJobsFixture.registerDoor(0, "AA:BB:CC:00:00:01", "Front", "Kim", 2);
        // what DoorLockProtocol keeps while it reads a V3 lock's history: two entries, two key changes
        BTConnectionService.mEnterList = new ArrayList<>(Arrays.asList(
                new EnterListItem("", "2024-03-01 08:00:00", 1, 1), new EnterListItem("", "2024-03-01 19:00:00", 3, 2)));
        // Two key changes: the test expects the CARD one to raise KEY_ADD and the other to raise
        // no alarm.
        BTConnectionService.mCertificationList = new ArrayList<>(Arrays.asList(
                new CertificationListItem("", "2024-03-01 09:00:00", 3, 1), new CertificationListItem("", "2024-03-01 10:00:00", 2, 1)));
        BTConnectionService.stateCounter = 80;
        // At 60 the door is below the alert threshold, so a BATT_LVL/20 alarm is expected.
        BTConnectionService.mBattery = 60;
        Message done = new Message();
        done.what = 1500;
        // The handler gets the door's ConnectedDevItem, which registerDoor stored in DBManager
        // under this MAC.
        done.obj = DBManager.instance().connectedMap_dev_get(door.mac);
        BTConnectionService.mHandler.sendMessage(done);
        TestSupport.idle(0);

        LogsGet.Result logs = call(l -> LogsGet.ask(door.thngId, l));
        assertEquals(2, logs.logs.length);
        // The kinds are compared as a set, so the order in which the bulk upload stores the two
        // entries does not matter.
        Set<LogsPost.InOut> kinds = new HashSet<>();
        for (LogsGet.Log log : logs.logs)
            kinds.add(log.entDstnct);
        assertEquals(EnumSet.of(LogsPost.InOut.NUMIN, LogsPost.InOut.DOT), kinds);
        AlarmGet.Result alarms = call(l -> AlarmGet.ask(door.thngId, null, l));
        // Each alarm is reduced to "kind/object", so the check ignores order and repeats.
        Set<String> seen = new HashSet<>();
        for (AlarmGet.alarm alarm : alarms.alarms)
            seen.add(alarm.alarmDstnct + "/" + alarm.alarmObject);
        // the BT key change makes no alarm; the battery falling below 72 is an alert
        assertEquals(new HashSet<>(Arrays.asList("KEY_ADD/CARD", "BATT_LVL/20")), seen);
        // Both lists must be emptied to null after the upload, or the next read would post them
        // again.
        assertNull(BTConnectionService.mEnterList);
        assertNull(BTConnectionService.mCertificationList);

        // the next read ends on a key change that makes no alarm: the one before it still goes up
        BTConnectionService.mCertificationList = new ArrayList<>(Arrays.asList(
                new CertificationListItem("", "2024-03-02 09:00:00", 2, 2), new CertificationListItem("", "2024-03-02 10:00:00", 3, 1)));
        // mEnterList is still null from the first read, so this message carries key changes only.
        BTConnectionService.mHandler.sendMessage(BTConnectionService.mHandler.obtainMessage(1500, DBManager.instance().connectedMap_dev_get(door.mac)));
        TestSupport.idle(0);
        seen.clear();
        for (AlarmGet.alarm alarm : TestSupport.<AlarmGet.Result>call(l -> AlarmGet.ask(door.thngId, null, l)).alarms)
            seen.add(alarm.alarmDstnct + "/" + alarm.alarmObject);
        // The check uses contains rather than equals, because the first read's alarms are still on
        // the server.
        assertTrue(seen.toString(), seen.contains("KEY_DEL/CARD"));
        assertNull(BTConnectionService.mCertificationList);
    }
}
