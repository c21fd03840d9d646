/*
 * Tests the wake-up path: a boot broadcast starts wakeupService, which schedules an RTC_WAKEUP
 * alarm about 30 s ahead that starts wakeupService again with its pending-intent ID. Each run of
 * that service starts BTConnectionService, reconnects the auto-connect door and schedules the next
 * alarm. nextHealthCheck checks the alarm's type, timing and intent, and the last test checks the
 * wake lock that AlarmReceiver takes.
 */
package com.ih.app.btsdlsvc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;

import com.ih.app.btsdlsvc.TestSupport;
import com.ih.app.btsdlsvc.WidgetsFixture;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import standin.lock.DoorLock;

/** The boot receiver, the alarm-driven health check and the alarm wake lock. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsWakeupTest {
    static final String MAC = "AA:BB:CC:DD:EE:06";
    /**
     * Cast to Application so that shadowOf gives the shadow that records and clears started
     * services.
     */
    private final Application app = (Application) TestSupport.app();

    @Before
    public void setUp() {
        TestSupport.newProcess();
    }

    @After
    public void tearDown() {
        TestSupport.stopTimers();
    }

    /** The next health-check alarm: 30 s ahead, starting wakeupService with the alarm id. */
    private ShadowAlarmManager.ScheduledAlarm nextHealthCheck() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // peek leaves the alarm scheduled, so it can still be fired afterwards.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("a health check is scheduled", alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // The window allows up to 5 s between scheduling and this check; an alarm set for
        // now+30000 and checked 200 ms later is 29800 ahead.
        assertTrue(ahead > 25000 && ahead <= 30000);
        Intent start = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(wakeupService.class.getName(), start.getComponent().getClassName());
        // The -1 default makes the check fail when the ID extra is missing.
        assertEquals(wakeupService.pendingIntentID, start.getIntExtra("ID", -1));
        return alarm;
    }

    @Test
    public void bootStartsTheHealthCheckThatReconnectsAndReschedules() {
        // the auto-connect door was chosen while the service was idle, and the door is near
        WidgetsFixture.door(MAC, "SmartDoorLock", "Front", 1);
        Preference pref = new Preference(app);
        // Auto-connect stays off while the app and service start, so nothing connects until boot;
        // it is switched on afterwards.
        pref.set_PREF_KEY_AUTOCONNECTION(false);
        TestSupport.appStarted();
        TestSupport.serviceStarted();
        pref.set_PREF_KEY_AUTOCONNECTION(true);
        // Set so that the boot receiver's clearing of the flag can be observed.
        pref.set_PREF_KEY_GATT_ERROR_OCCURED(true);
        DoorLock lock = new DoorLock(MAC, "SmartDoorLock");
        lock.addPhone(WidgetsFixture.USER);
        lock.setPresent(true);
        TestSupport.idle(1000);
        // With the service idle, the present door is still not connected, so the later connection
        // must come from the health check.
        assertFalse(lock.isConnected());
        // Cleared so that the next started service is the one the boot broadcast started.
        shadowOf(app).clearStartedServices();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.idle(0);
        assertEquals(wakeupService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse("boot clears the GATT error flag", pref.get_PREF_KEY_GATT_ERROR_OCCURED());

        ShadowAlarmManager.ScheduledAlarm first = nextHealthCheck();
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(first);
        // Firing only records the service start; the service is then run by hand through
        // Robolectric.
        Intent run = shadowOf(app).getNextStartedService();
        Robolectric.buildService(wakeupService.class, run).create().startCommand(0, 1);
        assertEquals("the stopped service is started again",
                BTConnectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        TestSupport.waitFor(lock::isConnected, 3000);
        assertTrue("the auto-connect door is reconnected", lock.isConnected());
        // A new alarm is expected after the run, which shows the check reschedules itself.
        nextHealthCheck();
    }

    @Test
    public void alarmReceiverTakesAWakeLock() {
        // setClass makes the broadcast explicit, so it reaches AlarmReceiver directly.
        app.sendBroadcast(new Intent(AlarmReceiver.WAKE_UP_SCREEN).setClass(app, AlarmReceiver.class));
        TestSupport.idle(0);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(lock);
        assertEquals("wakelock", shadowOf(lock).getTag());
        // The lock must be acquired and then released within the same receive.
        assertFalse("released at once", lock.isHeld());
    }
}
