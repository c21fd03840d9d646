/*
 * Checks the push dialog and the push test bench: both resolve by explicit component name and are
 * exported. The dialog fills its title and content from the notification extras, and a NEW_MESSAGE
 * broadcast replaces them. The content is expected as the message, a newline, then the time.
 */
package com.ih.app.btsdlsvc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import com.ih.app.btsdlsvc.PoC.GlobalConstants;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.TestSupport;
import com.ih.app.btsdlsvc.fcm.PushActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * activity/DialogActivity, started by name from outside the app as the push test bench is: a notification's
 * title, message and time, replaced by a NEW_MESSAGE broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class PushDialogActivityTest {

    /**
     * Puts the title, message and time under the extra names the dialog reads; it builds both the
     * start intent and the broadcast.
     */
    static Intent notification(Intent intent, String title, String message, String time) {
        return intent.putExtra(GlobalConstants.INTENT_EXTRA_NAME_NOTIFICATION_TITLE, title)
                .putExtra(GlobalConstants.INTENT_EXTRA_NAME_NOTIFICATION_MESSAGE, message)
                .putExtra(GlobalConstants.INTENT_EXTRA_NAME_NOTIFICATION_TIME, time);
    }

    /** Nothing in the app opens the push test bench or this dialog: the host starts them by name (am start -n). */
    @Test
    public void pushBenchAndDialogResolveByNameFromOutside() {
        for (Class<?> screen : new Class<?>[] {PushActivity.class, DialogActivity.class}) {
            // An explicit package and class name, as an outside start would use, instead of a
            // class reference.
            Intent byName = new Intent().setClassName("com.ih.app.btsdlsvc", screen.getName());
            ResolveInfo found = TestSupport.app().getPackageManager().resolveActivity(byName, 0);
            // A start from outside the app needs exported to be true; the simple class name is the
            // failure message.
            assertTrue(screen.getSimpleName(), found.activityInfo.exported);
        }
    }

    @Test
    public void showsTheNotificationAndUpdatesOnNewMessage() {
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, notification(
                new Intent(TestSupport.app(), DialogActivity.class), "Notice", "\"Tom\" came in through \"Front\".", "2024-01-02 03:04"))
                .setup().get();
        TextView title = dialog.findViewById(R.id.popup_title);
        TextView content = dialog.findViewById(R.id.popup_content);
        assertEquals("Notice", title.getText().toString());
        assertEquals("\"Tom\" came in through \"Front\".\n2024-01-02 03:04", content.getText().toString());

        TestSupport.app().sendBroadcast(notification(new Intent("NEW_MESSAGE"), "Alert", "\"Front\" was deleted.", "2024-01-02 03:05"));
        // The broadcast is delivered on the main looper, so it is idled before the views are read.
        shadowMainLooper().idle();
        assertEquals("Alert", title.getText().toString());
        assertEquals("\"Front\" was deleted.\n2024-01-02 03:05", content.getText().toString());
        // Close finishes the dialog.
        dialog.findViewById(R.id.popup_bt_close).performClick();
        assertTrue(dialog.isFinishing());
    }
}
