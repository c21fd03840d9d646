/*
 * Drives the screens that read or change data kept by the REST server, which RestJobsFixture
 * starts for each test. Data reaches the server either through the fixture or through direct API
 * calls wrapped in TestSupport.call. Each screen is then built, and waitFor polls until its
 * asynchronous result shows. A screen's changes are checked by asking the server again and, where
 * the phone keeps a copy, by reading the DBManager record. The last test stops the server first to
 * reach the network-error path.
 */
package com.ih.app.btsdlsvc.activity;

import static com.ih.app.btsdlsvc.TestSupport.click;
import static com.ih.app.btsdlsvc.TestSupport.popup;
import static com.ih.app.btsdlsvc.TestSupport.text;
import static com.ih.app.btsdlsvc.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.RestJobsFixture;
import com.ih.app.btsdlsvc.TestSupport;
import com.ih.app.btsdlsvc.data.ConnectedDevItem;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.rest.YesNo;
import com.ih.app.btsdlsvc.rest.api.AlarmGet;
import com.ih.app.btsdlsvc.rest.api.AlarmPost;
import com.ih.app.btsdlsvc.rest.api.KeyPut;
import com.ih.app.btsdlsvc.rest.api.LogsPost;
import com.ih.app.btsdlsvc.rest.api.UsersGet;
import com.ih.app.btsdlsvc.service.DBManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import standin.rest.RestServer;

/** The screens that show or change what the REST service keeps. */
@RunWith(RobolectricTestRunner.class)
public class RestJobsScreensTest {

    /**
     * Started by the fixture in setUp and stopped in tearDown; the server-down test also stops it
     * early itself.
     */
    private RestServer rest;

    @Before
    public void setUp() throws Exception {
        rest = RestJobsFixture.start();
    }

    @After
    public void tearDown() {
        rest.stop();
    }

    /** The settings screen marks unread notices; opening them lists the server's notices and clears the mark. */
    @Test
    public void noticesAreListedAndTheNewMarkClearsOnceOpened() throws Exception {
        ActivityController<settingActivity> settings = Robolectric.buildActivity(settingActivity.class).setup();
        View mark = settings.get().findViewById(R.id.new_icon_notice);
        // The unread mark appears only once the notices have been checked with the server, so the
        // test polls.
        waitFor(() -> mark.getVisibility() == View.VISIBLE);

        Intent next = click(settings.get(), R.id.ibNotice, NoticeActivity.class);
        // Pause and resume after opening the notices let the settings screen clear the mark on its
        // next resume.
        settings.pause().resume();
        assertEquals(View.INVISIBLE, mark.getVisibility());

        NoticeActivity notices = Robolectric.buildActivity(NoticeActivity.class, next).setup().get();
        ExpandableListView list = notices.findViewById(R.id.news_list_view);
        waitFor(() -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Two notices are expected from the server; the title of group 0 and the detail of group 1
        // are checked.
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Service maintenance", text(adapter.getGroupView(0, false, null, list), R.id.notice_title));
        assertEquals("Thank you for using the door lock service.", text(adapter.getChildView(1, 0, true, null, list), R.id.notice_content_detail));
    }

    /** The support menu gets the FAQ page address; FAQ lists the server's entries by category; the centre shows its contacts. */
    @Test
    public void supportScreensShowTheServersFaqAndContacts() throws Exception {
        InquiryActivity inquiry = Robolectric.buildActivity(InquiryActivity.class).setup().get();
        // URL_FAQ starts empty and is filled when the server answers, so emptiness serves as the
        // wait condition.
        waitFor(() -> !inquiry.URL_FAQ.isEmpty());
        assertEquals(rest.getBaseUrl() + "pages/faq", inquiry.URL_FAQ);

        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class, click(inquiry, R.id.ibFAQ, FAQActivity.class)).setup().get();
        ExpandableListView list = faq.findViewById(R.id.qna_list);
        waitFor(() -> list.getExpandableListAdapter() != null);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        ((Spinner) faq.findViewById(R.id.classify_spinner)).setSelection(3);
        // Lets the spinner's selection callback run before the list is read.
        TestSupport.idle(0);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Why does automatic opening not work?",
                text(list.getExpandableListAdapter().getGroupView(0, false, null, list), R.id.question));

        serviceCenterActivity centre = Robolectric.buildActivity(serviceCenterActivity.class,
                click(inquiry, R.id.ibServiceCenter, serviceCenterActivity.class)).setup().get();
        // The contact text comes from the server; the other two fields are checked once it has
        // arrived.
        waitFor(() -> centre.contactServiceCenter.getText().toString().equals("000-0000-0000"));
        assertEquals("Weekdays 09:00-18:00", centre.contentsServiceCenter.getText().toString());
        assertEquals("sales@example.org", centre.contactInquiryPurchase.getText().toString());
    }

    /** The update screen compares the installed version with the server's latest and offers the update. */
    @Test
    public void updateScreenOffersTheServersNewerVersion() throws Exception {
        Context app = TestSupport.app();
        // The installed version is set lower than the server's latest, so the update is offered.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9.0";
        AppUpdateActivity update = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
        View button = update.findViewById(R.id.update_button);
        // The button stays hidden until the version comparison has finished.
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertEquals("Latest version 1.0.0", text(update, R.id.latest_version));
        assertEquals("Current version 0.9.0", text(update, R.id.current_version));
        assertEquals(update.getString(R.string.update_need_to_update), text(update, R.id.version_description));
    }

    /** The history screen lists the door's server logs and alarms; the door's record switch survives the visit. */
    @Test
    public void historyScreenListsServerLogsAndAlarmsAndKeepsTheRecordSwitch() throws Exception {
        // One smart key; two logs and one alarm are then posted for this door, giving the counts
        // the history screen should show.
        RestJobsFixture.Door door = RestJobsFixture.registerDoor(0, "AA:BB:CC:00:00:01", "Front", "Kim", 1);
        TestSupport.<LogsPost.Result>call(l -> LogsPost.ask(door.thngId, door.userId, LogsPost.InOut.DIN, l));
        TestSupport.<LogsPost.Result>call(l -> LogsPost.ask(door.thngId, door.userId, LogsPost.InOut.NUMIN, l));
        TestSupport.<AlarmPost.Result>call(l -> AlarmPost.ask(door.thngId, door.userId, AlarmPost.AlarmDstnct.KEY_ADD, AlarmPost.AlarmType.NORMAL, AlarmPost.AlarmObject.CARD, l));
        // The value stored here under index 0 must come back unchanged after the screen pauses.
        new Preference(TestSupport.app()).set_PREF_KEY_AUTO_ENTEROUT(0, door.mac); // recording off for this door

        Intent open = new Intent(TestSupport.app(), accessHistoryActivity.class).putExtra("USERID", door.userId)
                .putExtra("THINGID", door.thngId).putExtra("MACADDRESS", door.mac).putExtra("USERNICKNAME", "Kim")
                .putExtra("DEVICENAME", "SmartDoorLock");
        ActivityController<accessHistoryActivity> history = Robolectric.buildActivity(accessHistoryActivity.class, open).setup();
        accessHistoryActivity screen = history.get();
        // Runs timed main-thread work before polling for the counts.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Both counts must show: two logs and one alarm.
        waitFor(() -> text(screen, R.id.txtCount).equals("2 entries") && text(screen, R.id.txtalCount).equals("1 entries"));
        Spinner filter = screen.findViewById(R.id.spInOut);
        // all, then sorted: the smart key's user, the password, the smart key
        assertEquals(Arrays.asList("All", "Kim", screen.getString(R.string.certifcation_type_pwd), screen.getString(R.string.certifcation_type_blue)),
                Arrays.asList(filter.getAdapter().getItem(0), filter.getAdapter().getItem(1), filter.getAdapter().getItem(2), filter.getAdapter().getItem(3)));

        // The screen writes its settings on pause, so the stored value is checked after it.
        history.pause();
        assertEquals(door.mac, new Preference(TestSupport.app()).get_PREF_KEY_AUTO_ENTEROUT(0));
    }

    /** The door screen shows the server's key counts; its star makes the door the auto-connect door, locally and on the server. */
    @Test
    public void doorScreenShowsKeyCountsAndItsStarSetsAutoConnect() throws Exception {
        RestJobsFixture.Door door = RestJobsFixture.registerDoor(0, "AA:BB:CC:00:00:01", "Front", "Kim", 2);
        // Key counts for this door are put on the server; the screen is expected to show them as
        // three key rows.
        TestSupport.<KeyPut.Result>call(l -> KeyPut.ask(door.thngId, door.userId, 1, 2, 0, 1, 0, l));
        RestJobsFixture.showSlots();

        Intent open = new Intent(TestSupport.app(), DoorViewActivity.class).putExtra(DoorViewActivity.EXTRA_NAME_ACTIVITY_MODE,
                DoorViewActivity.ACTIVITY_MODE_KEY).putExtra("THINGID", door.thngId).putExtra("DOORNAME", "Front").putExtra("INDEX", 0);
        ActivityController<DoorViewActivity> view = Robolectric.buildActivity(DoorViewActivity.class, open).setup();
        ViewGroup keys = openKeys(view.get());
        // Three rows are expected: password first, a count of two in the second row and card
        // third.
        assertEquals(3, keys.getChildCount());
        assertEquals("Password", text(keys.getChildAt(0), R.id.txtkey));
        assertEquals("2 entries", text(keys.getChildAt(1), R.id.txtCnt));
        assertEquals("Card", text(keys.getChildAt(2), R.id.txtkey));

        // The star takes effect on pause: the local auto-open flag becomes 1 and the server's user
        // has auto-connect on.
        view.get().findViewById(R.id.ivAuto).performClick();
        view.pause();
        assertEquals(1, DBManager.instance().connectedMap_dev_get(door.mac).getAutoOpenFlag());
        assertEquals(YesNo.Y, TestSupport.<UsersGet.Result>call(UsersGet::ask).users[0].autoConnecOn);
    }

    /** Without key counts on the server (PT0206) the door screen falls back to the number of the door's users. */
    @Test
    public void doorScreenWithoutServerKeysShowsTheUserCount() throws Exception {
        // With zero smart keys and no KeyPut call, the server has no key counts, so one smart-key
        // row with the user count is expected.
        RestJobsFixture.Door door = RestJobsFixture.registerDoor(0, "AA:BB:CC:00:00:01", "Front", "Kim", 0);
        Intent open = new Intent(TestSupport.app(), DoorViewActivity.class).putExtra(DoorViewActivity.EXTRA_NAME_ACTIVITY_MODE,
                DoorViewActivity.ACTIVITY_MODE_KEY).putExtra("THINGID", door.thngId).putExtra("INDEX", 0);
        ViewGroup keys = openKeys(Robolectric.buildActivity(DoorViewActivity.class, open).setup().get());
        assertEquals(1, keys.getChildCount());
        assertEquals("Smart key", text(keys.getChildAt(0), R.id.txtkey));
        assertEquals("1 entries", text(keys.getChildAt(0), R.id.txtCnt));
    }

    /** Renaming the door and my nickname changes them on the server (mod.SetNames) and in the door's record. */
    @Test
    public void renameScreenChangesBothNamesOnServerAndDevice() throws Exception {
        RestJobsFixture.Door door = RestJobsFixture.registerDoor(0, "AA:BB:CC:00:00:01", "Front", "Kim", 1);
        RestJobsFixture.showSlots();
        // The rename screen takes the thing id from a static field, not from the intent, so it
        // must be set before the screen is built.
        ChangeNamesActivity.ParameterThingId = door.thngId;
        ChangeNamesActivity rename = Robolectric.buildActivity(ChangeNamesActivity.class).setup().get();
        EditText doorName = rename.findViewById(R.id.editDoorLockName);
        EditText userName = rename.findViewById(R.id.editUserName);
        // The current names are loaded from the server, so the test waits for the door name to
        // appear.
        waitFor(() -> doorName.getText().toString().equals("Front"));
        assertEquals("Kim", userName.getText().toString());

        // The trailing space is expected to be trimmed: the server and the record both get "Home".
        doorName.setText("Home ");
        userName.setText("Lee");
        rename.findViewById(R.id.btnConfirm).performClick();
        // OK on the confirmation popup completes the change and sets RESULT_OK.
        popup(rename.getString(R.string.NoticeMsgDoorNickNameChangeContext)).findViewById(R.id.popup_bt_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(rename).getResultCode());

        UsersGet.Result.User me = TestSupport.<UsersGet.Result>call(UsersGet::ask).users[0];
        assertEquals("Home", me.thngNickName);
        assertEquals("Lee", me.userNickName);
        ConnectedDevItem record = DBManager.instance().connectedMap_dev_get(door.mac);
        assertEquals("Home", record.getNickName());
        assertEquals("Lee", record.getUsername());
    }

    /** The settings screen's service reset removes this phone's users from the server, each with a key-deleted alarm. */
    @Test
    public void serviceResetRemovesThePhonesUsersFromTheServer() throws Exception {
        RestJobsFixture.Door front = RestJobsFixture.registerDoor(0, "AA:BB:CC:00:00:01", "Front", "Kim", 1);
        RestJobsFixture.registerDoor(1, "AA:BB:CC:00:00:02", "Back", "Kim", 1);
        settingActivity settings = Robolectric.buildActivity(settingActivity.class).setup().get();
        // Reset asks first; the dialog's text is checked before confirming.
        settings.findViewById(R.id.ibServiceReset).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.ServiceReset_Context), text(ask.getWindow().getDecorView(), R.id.popup_content));
        ask.findViewById(R.id.popup_bt_ok).performClick(); // the "set again" button

        // Waiting for the success popup marks the reset as finished.
        popup(settings.getString(R.string.ServiceReset_Success_Context));
        // the reset clears every setting, the replacement's address too
        TestSupport.app().getSharedPreferences("Setting", Context.MODE_PRIVATE).edit().putString("targetApiUrl", rest.getBaseUrl()).commit();
        // No users remain for this phone, and the first door has exactly one alarm, a key-deleted
        // one.
        assertEquals(0, TestSupport.<UsersGet.Result>call(UsersGet::ask).users.length);
        AlarmGet.alarm[] alarms = TestSupport.<AlarmGet.Result>call(l -> AlarmGet.ask(front.thngId, null, l)).alarms;
        assertEquals(1, alarms.length);
        assertEquals(AlarmPost.AlarmDstnct.KEY_DEL, alarms[0].alarmDstnct);
        // The phone's door records are emptied as well.
        assertEquals(0, DBManager.instance().connectedList_dev_size());
    }

    /** A failed call: with the server down Rest hands the screen its network-error result, which the screen shows before going back. */
    @Test
    public void serverDownShowsTheNetworkErrorAndLeaves() throws Exception {
        // With the server stopped, the service-centre screen's first call fails.
        rest.stop();
        serviceCenterActivity centre = Robolectric.buildActivity(serviceCenterActivity.class).setup().get();
        // OK on the network-error popup finishes the screen.
        popup(centre.getString(R.string.network_err_context)).findViewById(R.id.popup_bt_ok).performClick();
        assertTrue(centre.isFinishing());
    }

    /** Opens the door screen's key list once the key counts have arrived (the list stays empty before). */
    private static ViewGroup openKeys(DoorViewActivity door) throws Exception {
        View arrow = door.findViewById(R.id.ivarrow);
        ViewGroup keys = door.findViewById(R.id.keymanagementlayout);
        // Runs delayed main-thread work so the key counts can be requested.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The arrow toggles the list. Each poll opens it, and if it is still empty closes it
        // again, so the next poll's click reopens rather than closes it. Once rows appear, the
        // list is left open.
        waitFor(() -> {
            arrow.performClick();
            boolean shown = keys.getChildCount() > 0;
            if (!shown)
                arrow.performClick();
            return shown;
        });
        return keys;
    }
}
