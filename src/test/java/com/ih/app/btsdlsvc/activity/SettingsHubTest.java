/*
 * Exercises the settings screen under Robolectric, with a local REST server started before each
 * test and stopped after it. Most tests build the screen with setup(), click a view and read the
 * intent that the click started through the click helper. Other tests first store doors,
 * preferences or notices through Preference and DBManager, always before the screen is built.
 * Their checks cover where each row leads, which widget help icon shows for the stored doors, the
 * toggle drawable, that the reset dialog's cancel leaves the stored data alone, and whether the
 * notice badge still clears after a visit to another screen.
 */
package com.ih.app.btsdlsvc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.TestSupport;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.service.DBManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import standin.rest.RestServer;

/** The settings hub: its rows, help icons, widget-notice toggle, notice badge and service reset. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHubTest {

    private RestServer rest;

    @Before
    public void setUp() throws Exception {
        // setUp runs before every test, so each test gets its own server and its own app start.
        rest = TestSupport.startedApp("0123456789abcdef");
    }

    @After
    public void tearDown() {
        // Runs after every test, whether it passes or fails, so the next setUp can start a new
        // server.
        rest.stop();
    }

    private static Intent click(settingActivity screen, int id) {
        // Drops intents queued by creation or by earlier clicks. Without this,
        // getNextStartedActivity would return the oldest pending intent and not this click's; it
        // returns null if the click started nothing.
        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(id).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void eachRowAndHelpIconOpensItsScreen() {
        settingActivity screen = Robolectric.buildActivity(settingActivity.class).setup().get();
        // Pairs of a clickable view id and the activity class it must start; both door-lock rows
        // lead to the same screen.
        Object[][] rows = {
                {R.id.ibMyDoorLock, mydoorlockActivity.class},
                {R.id.ibMyDoorLockAutoConnect, mydoorlockActivity.class},
                {R.id.ibUsageGuide, UsageGuideActivity.class},
                {R.id.ibInquiry, InquiryActivity.class},
                {R.id.goToUpdate, AppUpdateActivity.class},
                {R.id.ibNotice, NoticeActivity.class},
        };
        for (Object[] row : rows) {
            // A row that starts nothing gives null here, and the next line then fails with a
            // NullPointerException.
            Intent started = click(screen, (Integer) row[0]);
            assertEquals(((Class<?>) row[1]).getName(), started.getComponent().getClassName());
        }
        // without a polling door the widget help icon opens the auto-connect widget guide
        assertEquals(View.GONE, screen.findViewById(R.id.ivPollingWidgetHelp).getVisibility());
        // The guide option travels as a string extra under START_OPTION.
        assertEquals(WidgetGuideActivity.START_AUCTO,
                click(screen, R.id.ivWidgetHelp).getStringExtra(WidgetGuideActivity.START_OPTION));
    }

    /** The lock reads as in use (see the README on the app-lock PIN): toggling it asks for the PIN first. */
    @Test
    public void pinSwitchGoesThroughPinVerify() {
        settingActivity screen = Robolectric.buildActivity(settingActivity.class).setup().get();
        androidx.appcompat.widget.SwitchCompat pin = screen.findViewById(R.id.pwswtch);
        assertTrue(pin.isChecked());
        shadowOf(screen).clearNextStartedActivities();
        // The switch's listener reacts by starting the PIN screen. The -1 default makes a missing
        // mode extra fail the check below.
        pin.toggle();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(appLockPasswordInputActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(com.ih.app.btsdlsvc.PoC.GlobalConstants.LOCK_PASSWORD_INPUT_MODE_VERIFY_TO_RELEASE,
                started.getIntExtra(com.ih.app.btsdlsvc.PoC.GlobalConstants.INTENT_EXTRA_NAME_LOCKPW_INPUT_MODE, -1));
        assertTrue(pin.isChecked()); // it changes only once the verify screen has changed the setting
    }

    @Test
    public void pollingDoorShowsThePollingWidgetGuide() {
        String mac = "AA:BB:CC:DD:EE:01";
        new Preference(TestSupport.app()).set_PREF_KEY_LOCK_INDEX(0, mac);
        // The long argument list follows the parameter order of connectedDev_savetoDB. This stored
        // V3 record in slot 0 is what leads the settings screen to show the polling help icon.
        DBManager.instance().connectedDev_savetoDB(mac, "SmartDoorLock_V3",
                "SmartDoorLock_V3", "Front", "Me", "10000001", "T1", 100, "1.0.0", "", 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0);
        // The settings screen is reached from the main screen so that it gets the intent the main
        // screen builds.
        digitalDoorLockActivity main = Robolectric.buildActivity(digitalDoorLockActivity.class).setup().get();
        main.findViewById(R.id.btnBottomSetting).performClick();
        Intent toSettings = null;
        // Drains every started intent and keeps the last one aimed at settingActivity; other
        // intents started while the main screen sets up are skipped.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
            if (i.getComponent().getClassName().equals(settingActivity.class.getName())) toSettings = i;
        settingActivity screen = Robolectric.buildActivity(settingActivity.class, toSettings).setup().get();
        // With a polling door the auto-connect help icon is INVISIBLE, so it still takes space,
        // and the polling help icon is VISIBLE.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.ivWidgetHelp).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivPollingWidgetHelp).getVisibility());
        Intent started = click(screen, R.id.ivPollingWidgetHelp);
        assertEquals(WidgetGuideActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(WidgetGuideActivity.START_POLLING, started.getStringExtra(WidgetGuideActivity.START_OPTION));
    }

    @Test
    public void widgetNoticeToggleFlips() {
        settingActivity screen = Robolectric.buildActivity(settingActivity.class).setup().get();
        ImageButton toggle = screen.findViewById(R.id.ibWidgetSwitch);
        // The drawable id shows the toggle state: off at start, and each click flips it once, so
        // two clicks bring it back to off.
        assertEquals(R.drawable.com_toggle_bt_off, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        toggle.performClick();
        assertEquals(R.drawable.com_toggle_bt_on, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        toggle.performClick();
        assertEquals(R.drawable.com_toggle_bt_off, shadowOf(toggle.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void serviceResetAsksFirstAndCancelResetsNothing() {
        // A door in slot 0 gives a reset something to clear, so the check below can see that
        // nothing was cleared.
        new Preference(TestSupport.app()).set_PREF_KEY_LOCK_INDEX(0, "AA:BB:CC:DD:EE:02");
        settingActivity screen = Robolectric.buildActivity(settingActivity.class).setup().get();
        screen.findViewById(R.id.ibServiceReset).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(screen.getText(R.string.ServiceReset_Title).toString(),
                ((TextView) ask.findViewById(R.id.popup_title)).getText().toString());
        TextView cancel = ask.findViewById(R.id.popup_bt_cancel);
        assertEquals(screen.getText(R.string.cancel).toString(), cancel.getText().toString());
        // Cancel finishes the screen. The door slot and the terms flag must keep their values,
        // which shows no reset ran.
        cancel.performClick();
        assertTrue(screen.isFinishing());
        Preference pref = new Preference(TestSupport.app());
        assertEquals("AA:BB:CC:DD:EE:02", pref.get_PREF_KEY_LOCK_INDEX(0));
        assertTrue(pref.get_PREF_KEY_TERMS());
    }

    @Test
    public void noticeBadgeStillClearsAfterAVisitToTheUsageGuide() throws Exception {
        for (String notice : new String[]{"1", "2"}) // the server's notices, unread
            DBManager.instance().update_NoticeList(notice, 0);
        ActivityController<settingActivity> settings = Robolectric.buildActivity(settingActivity.class).setup();
        settingActivity screen = settings.get();
        View badge = screen.findViewById(R.id.new_icon_notice);
        // The badge is set from the server's reply, so the test polls until it turns visible
        // instead of asserting at once.
        TestSupport.waitFor(() -> badge.getVisibility() == View.VISIBLE); // the server lists new notices
        assertEquals(View.VISIBLE, badge.getVisibility());

        Intent usage = click(screen, R.id.ibUsageGuide);
        // The settings screen is paused while the usage guide runs its whole lifecycle, then
        // resumed, as when the user goes there and back.
        settings.pause();
        Robolectric.buildActivity(UsageGuideActivity.class, usage).setup().pause().stop().destroy();
        settings.resume();
        click(screen, R.id.ibNotice);
        // After opening the notices, a pause and resume stands for returning from the notice list;
        // the badge must be INVISIBLE by then.
        settings.pause().resume();
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }
}
