/*
 * Runs the auto-connect widget and the notification's open button against a door registered with
 * autoOpen 1, so the service connects without a tap. The widget's connected layout is the one that
 * contains widget_iv, and it comes with the notification with id 10000. One widget tap must send
 * exactly one 0x04 to the door. After the door ends the session, the service connects again, and
 * the notification's excute button must bring the count to exactly two.
 */
package com.ih.app.btsdlsvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import standin.lock.DoorLock;

/** The auto-connect widget (SDLWidget) and the notification's open button (widgetReceiver). */
@RunWith(RobolectricTestRunner.class)
public class WidgetsSdlTest {
    static final String MAC = "AA:BB:CC:DD:EE:01";
    private final Context app = TestSupport.app();

    @Before
    public void setUp() {
        TestSupport.newProcess();
    }

    @Test
    public void widgetShowsTheDoorAndATapOpensIt() {
        // autoOpen 1 also stores PREF_KEY_AUTOCONNECTION as true, so the service reaches the door
        // on its own.
        WidgetsFixture.door(MAC, "SmartDoorLock", "Front", 1);
        TestSupport.appStarted();
        DoorLock lock = new DoorLock(MAC, "SmartDoorLock");
        lock.addPhone(WidgetsFixture.USER);
        lock.setPresent(true);
        TestSupport.serviceStarted();
        int id = WidgetsFixture.place(SDLWidget.class, 1);

        View idle = WidgetsFixture.view(id);
        // The idle layout has no widget_iv, so its appearing is what the waits below take as
        // connected.
        assertNull("idle layout has nothing to tap", idle.findViewById(R.id.widget_iv));
        assertEquals("Front", ((TextView) idle.findViewById(R.id.widget_doorname_tv)).getText().toString());

        // the service reaches the auto-connect door; its ready status turns the widget to connected
        TestSupport.waitFor(() -> WidgetsFixture.view(id).findViewById(R.id.widget_iv) != null, 5000);
        View connected = WidgetsFixture.view(id);
        assertEquals("Front", ((TextView) connected.findViewById(R.id.widget_doorname_tv)).getText().toString());
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(10000);
        assertNotNull("the open notification is up", notification);

        connected.findViewById(R.id.widget_iv).performClick();
        TestSupport.waitFor(() -> lock.getReceived().contains(0x04), 3000);
        // Exactly one: a tap that sent twice would fail here even though the wait passed.
        assertEquals("the widget tap sent an open request", 1, Collections.frequency(lock.getReceived(), 0x04));

        // the door closes the session; the service connects again and the notification's button opens it
        TestSupport.waitFor(() -> !lock.isConnected(), 3000);
        // Reconnecting can take long, so up to 30000 ms of looper time is allowed.
        TestSupport.waitFor(() -> WidgetsFixture.view(id).findViewById(R.id.widget_iv) != null, 30000);
        notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(10000);
        // contentView is a RemoteViews object; applying it inflates real views, so the button can
        // be clicked as the user would.
        notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.excute).performClick();
        TestSupport.waitFor(() -> Collections.frequency(lock.getReceived(), 0x04) == 2, 3000);
        // Exactly two means the button added a single open request on top of the widget tap's one.
        assertEquals("the notification button sent an open request", 2, Collections.frequency(lock.getReceived(), 0x04));
    }
}
