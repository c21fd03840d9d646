/*
 * Tests the my-door-locks settings page against a local REST server started per test. Each test
 * registers its doors and builds the page, then polls until the rows from the server's list have
 * appeared. Every action is checked on the page and again by asking the server through
 * serverDoors, which keys the reply by thing id. The auto-connect choice is read back per MAC from
 * the DBManager record's auto-open flag, and the tests expect the rows in registration order.
 */
package com.ih.app.btsdlsvc.activity;

import static com.ih.app.btsdlsvc.activity.MainScreenTest.MAC_A;
import static com.ih.app.btsdlsvc.activity.MainScreenTest.MAC_B;
import static com.ih.app.btsdlsvc.activity.MainScreenTest.registerDoor;
import static com.ih.app.btsdlsvc.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.TestSupport;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.rest.YesNo;
import com.ih.app.btsdlsvc.rest.api.DoorLockPut;
import com.ih.app.btsdlsvc.rest.api.UserDoorLocksGet;
import com.ih.app.btsdlsvc.service.DBManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

import standin.rest.RestServer;

/** The my-door-locks page of the settings: the user's doors from the server, push on/off, the auto-connect door, the row screens' results. */
@RunWith(RobolectricTestRunner.class)
public class MyDoorLocksScreenTest {

    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server.
     */
    private RestServer rest;

    @Before
    public void setUp() throws Exception {
        rest = TestSupport.startedApp("0123456789abcdef");
    }

    @After
    public void tearDown() {
        rest.stop();
    }

    @Test
    public void listsTheUsersDoorsFromTheServerAndSwitchesPushOff() throws Exception {
        // Only a's ids are kept: a[0] is the user id for the server query and a[1] is the thing id
        // whose push flag is switched.
        String[] a = registerDoor(0, MAC_A, "Front", "Me", 0x60, 1);
        registerDoor(1, MAC_B, "Back", "Me2", 0x60, 1);

        settingActivity settings = Robolectric.buildActivity(settingActivity.class).setup().get();
        settings.findViewById(R.id.ibMyDoorLock).performClick();
        // The page is built from the intent that settings started, so it runs with whatever extras
        // settings passes.
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(mydoorlockActivity.class.getName(), open.getComponent().getClassName());
        mydoorlockActivity page = Robolectric.buildActivity(mydoorlockActivity.class, open).setup().get();
        ViewGroup rows = page.findViewById(R.id.llMyDoorLockList);
        // Rows are added only after the server replies, so the test polls for the expected count.
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("Front", text(rows, 0, R.id.txtTitle));
        assertEquals("Back", text(rows, 1, R.id.txtTitle));
        // The door was registered with one smart key, so the person count reads "1".
        assertEquals(page.getString(R.string.person_count, "1"), text(rows, 0, R.id.txtRegPersonCount));

        android.view.View pushSwitch = rows.getChildAt(0).findViewById(R.id.ibRecMessgeSwitch);
        pushSwitch.performClick();
        // The switch being enabled again is taken as the sign that the push change has finished.
        waitFor(pushSwitch::isEnabled);
        Map<String, UserDoorLocksGet.Result.Thing> server = serverDoors(a[0]);
        assertEquals(YesNo.N, server.get(a[1]).pushOn);
        // Only the switched door changes; the other door keeps push on.
        assertEquals(2, server.size());
        for (UserDoorLocksGet.Result.Thing t : server.values())
            if (!t.thngId.equals(a[1]))
                assertEquals(YesNo.Y, t.pushOn);
    }

    @Test
    public void autoConnectDoorIsChosenOnServerAndPhone() throws Exception {
        String[] a = registerDoor(0, MAC_A, "Front", "Me", 0x60, 1);
        String[] b = registerDoor(1, MAC_B, "Back", "Me2", 0x60, 1);
        // The third door, of the V3 model, is expected in the main list but not in the
        // auto-connect list.
        registerDoor("SmartDoorLock_V3", 2, "AA:BB:CC:DD:EE:03", "Side", "Me3", 0x60, 1);
        mydoorlockActivity page = Robolectric.buildActivity(mydoorlockActivity.class).setup().get();
        ViewGroup autoRows = page.findViewById(R.id.llAutoConnectList);
        ViewGroup rows = page.findViewById(R.id.llMyDoorLockList);
        waitFor(() -> rows.getChildCount() == 3);
        // a polling door never connects automatically
        assertEquals(2, autoRows.getChildCount());

        CheckBox front = autoRows.getChildAt(0).findViewById(R.id.checkConn);
        CheckBox back = autoRows.getChildAt(1).findViewById(R.id.checkConn);
        front.performClick();
        // The local flag changes asynchronously, so the test polls the DB record.
        waitFor(() -> autoOpen(MAC_A) == 1);
        assertTrue(new Preference(page).get_PREF_KEY_AUTOCONNECTION());
        assertEquals(YesNo.Y, serverDoors(a[0]).get(a[1]).autoConnecOn);

        // only one door connects automatically
        back.performClick();
        waitFor(() -> autoOpen(MAC_B) == 1);
        assertEquals(0, autoOpen(MAC_A));
        assertFalse(front.isChecked());
        // The server's update for the first door can come after the local change, hence the poll.
        waitFor(() -> serverDoors(a[0]).get(a[1]).autoConnecOn == YesNo.N);
        assertEquals(YesNo.Y, serverDoors(a[0]).get(b[1]).autoConnecOn);
    }

    @Test
    public void rowScreensResultsRefreshOrLeaveThePage() throws Exception {
        String[] a = registerDoor(0, MAC_A, "Front", "Me", 0x60, 1);
        mydoorlockActivity page = Robolectric.buildActivity(mydoorlockActivity.class).setup().get();
        ViewGroup rows = page.findViewById(R.id.llMyDoorLockList);
        waitFor(() -> rows.getChildCount() == 1);
        ShadowActivity shadow = shadowOf(page);

        // renamed (ChangeNamesActivity, 101): the list is read again
        rows.getChildAt(0).findViewById(R.id.ibNickName).performClick();
        ShadowActivity.IntentForResult rename = shadow.getNextStartedActivityForResult();
        assertEquals(101, rename.requestCode);
        // The rename screen itself is not run, so the rename is sent straight to the server;
        // RESULT_OK then has to make the page reload and show the new name.
        TestSupport.<DoorLockPut.Result>call(l -> DoorLockPut.ask(a[1], a[0], "Garage", YesNo.N, l));
        shadow.receiveResult(rename.intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> rows.getChildCount() == 1 && "Garage".equals(text(rows, 0, R.id.txtTitle)));

        // I removed myself from the door (regPersonInfoEditAcitivty, 99): back to the settings
        rows.getChildAt(0).findViewById(R.id.ibRegPersonInfo).performClick();
        ShadowActivity.IntentForResult users = shadow.getNextStartedActivityForResult();
        assertEquals(99, users.requestCode);
        // RESULT_OK for request 99 with the unlinked extra makes the page finish and return to
        // settings.
        shadow.receiveResult(users.intent, Activity.RESULT_OK, new Intent().putExtra("ExtraMyDoorLockUnlinked", true));
        assertTrue(page.isFinishing());
    }

    private static int autoOpen(String mac) {
        // The auto-open flag of the phone's record for this MAC; 1 marks the auto-connect door.
        return DBManager.instance().connectedMap_dev_get(mac).getAutoOpenFlag();
    }

    private static String text(ViewGroup rows, int row, int id) {
        // Reads the text of a view inside one row of a list layout.
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** The server's view of this phone's doors, by thing id. */
    private static Map<String, UserDoorLocksGet.Result.Thing> serverDoors(String userId) throws Exception {
        // Keyed by thing id so that checks can pick a door whatever order the server returns.
        Map<String, UserDoorLocksGet.Result.Thing> doors = new HashMap<>();
        for (UserDoorLocksGet.Result.Thing t : TestSupport.<UserDoorLocksGet.Result>call(l -> UserDoorLocksGet.ask(userId, l)).thngs)
            doors.put(t.thngId, t);
        return doors;
    }
}
