/*
 * Checks when the two widget configure activities accept or refuse a newly placed widget, with the
 * test playing the host. configure starts the activity with ACTION_APPWIDGET_CONFIGURE and the
 * widget id, expects it to finish during create, checks that the id came back, and returns the
 * result code. Each test starts from a fresh process and an app marked started. It then stores
 * doors step by step through WidgetsFixture and DBManager, and names each refusal by its toast. In
 * both tests a second widget of the same kind is refused once one is configured.
 */
package com.ih.app.btsdlsvc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.ih.app.btsdlsvc.PoC.GlobalConstants;
import com.ih.app.btsdlsvc.PollingWidgetProvider;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.SDLWidget;
import com.ih.app.btsdlsvc.TestSupport;
import com.ih.app.btsdlsvc.WidgetsFixture;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.service.DBManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The widget host adds a widget only when its configure activity returns OK. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsConfigureTest {
    static final String TI = "AA:BB:CC:DD:EE:03", V3 = "AA:BB:CC:DD:EE:04";

    @Before
    public void setUp() {
        // Runs before each test, so every test begins from the same app state with no stored
        // doors.
        TestSupport.newProcess();
        TestSupport.appStarted();
    }

    /** The host starts the configure activity for a bound widget; the result carries the widget id back. */
    private static int configure(Class<? extends Activity> type, int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Only create() is run. The activity finishes within it, as the next check shows, so no
        // later lifecycle step is needed.
        Activity activity = Robolectric.buildActivity(type, intent).create().get();
        assertTrue(activity.isFinishing());
        // The -1 default makes a missing id fail the check; the id must come back for both the OK
        // and the CANCELED results.
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        return shadowOf(activity).getResultCode();
    }

    private static void assertToast(int text) {
        // Reads only the latest toast, so each check must come right after the configure call that
        // showed it.
        assertEquals(TestSupport.app().getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sdlWidgetOnlyForTheAutoConnectDoorAndOnce() {
        int id = WidgetsFixture.place(SDLWidget.class, 1);
        // With no door stored, the widget is refused for missing registration.
        assertEquals(Activity.RESULT_CANCELED, configure(WidgetConfigureActivity.class, id));
        assertToast(R.string.str_widget_enable_fail_door_registration);

        WidgetsFixture.door(V3, "SmartDoorLock_V3", "Back", 0);
        // With only the V3 door stored, the widget is refused for a polling door.
        assertEquals(Activity.RESULT_CANCELED, configure(WidgetConfigureActivity.class, id));
        assertToast(R.string.str_widget_enable_fail_with_PollingDoor);

        // Removes the V3 door so that only the SmartDoorLock door is stored for the next step.
        DBManager.instance().deleteAll();
        WidgetsFixture.door(TI, "SmartDoorLock", "Front", 0);
        assertEquals(Activity.RESULT_CANCELED, configure(WidgetConfigureActivity.class, id));
        assertToast(R.string.str_widget_enable_fail_auto_connection);

        // Setting that door's auto-open flag to 1, looked up by its database id, turns the refusal
        // into RESULT_OK.
        DBManager.instance().update_AutoOpenFlag(DBManager.instance().connectedMap_dev_get(TI).getDBId(), 1);
        assertEquals(Activity.RESULT_OK, configure(WidgetConfigureActivity.class, id));

        int second = WidgetsFixture.place(SDLWidget.class, 2);
        // The door still qualifies, but a second SDLWidget is refused because one is already
        // enabled.
        assertEquals(Activity.RESULT_CANCELED, configure(WidgetConfigureActivity.class, second));
        assertToast(R.string.str_widget_enable_fail_already_enabled);
    }

    @Test
    public void pollingWidgetTakesAPollingDoorAndOnce() {
        int id = WidgetsFixture.place(PollingWidgetProvider.class, 1);
        assertEquals(Activity.RESULT_CANCELED, configure(PollingWidgetConfigureActivity.class, id));
        assertToast(R.string.str_widget_enable_fail_door_registration);

        WidgetsFixture.door(TI, "SmartDoorLock", "Front", 1);
        // The SmartDoorLock door stored with 1 as the last argument counts as an auto-connect door
        // and blocks the polling widget.
        assertEquals(Activity.RESULT_CANCELED, configure(PollingWidgetConfigureActivity.class, id));
        assertToast(R.string.str_widget_enable_fail_with_AutoConnectDoor);

        WidgetsFixture.door(V3, "SmartDoorLock_V3", "Back", 0);
        // Once the V3 door is added, with the other door still stored, configuration succeeds. The
        // gear-connection preference is then true and POLLING_OPEN_MAC holds the V3 address.
        assertEquals(Activity.RESULT_OK, configure(PollingWidgetConfigureActivity.class, id));
        assertTrue("adopted as the widget's door", new Preference(TestSupport.app()).get_PREF_KEY_GEARCONNECTION());
        assertEquals(V3, GlobalConstants.POLLING_OPEN_MAC);

        int second = WidgetsFixture.place(PollingWidgetProvider.class, 2);
        assertEquals(Activity.RESULT_CANCELED, configure(PollingWidgetConfigureActivity.class, second));
        assertToast(R.string.str_widget_enable_fail_already_enabled);
    }
}
