/*
 * Robolectric tests drive the app's start as a user would: the launcher intent, the terms and
 * privacy consent screens, setting and then verifying the app-lock PIN, the permission notice, and
 * the lockout after repeated wrong PINs. Robolectric keeps no task stack between screens, so the
 * test keeps a deque of activity controllers and replays Android's part itself. show pauses the
 * top and builds the new screen, follow moves to the next started screen of this package or back
 * to the one below, and type presses keypad buttons. A REST replacement starts before each test
 * and stops after it.
 */
package com.ih.app.btsdlsvc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ih.app.btsdlsvc.PoC.GlobalConstants;
import com.ih.app.btsdlsvc.activity.AccessPrivacyActivity;
import com.ih.app.btsdlsvc.activity.PermissionNoticeActivity;
import com.ih.app.btsdlsvc.activity.accessTermsActivity;
import com.ih.app.btsdlsvc.activity.appLockPasswordInputActivity;
import com.ih.app.btsdlsvc.activity.digitalDoorLockActivity;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.serviceNew.BTConnectionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import standin.rest.RestServer;

import static com.ih.app.btsdlsvc.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start of the app from its launcher through the first-run steps and the app-lock PIN. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    /**
     * Indexed by digit value: type maps a char by digit - '0', so '5' gives index 5 and
     * btnNumber5; any non-digit char would fall outside the array.
     */
    private static final int[] KEYS = { R.id.btnNumber0, R.id.btnNumber1, R.id.btnNumber2, R.id.btnNumber3,
            R.id.btnNumber4, R.id.btnNumber5, R.id.btnNumber6, R.id.btnNumber7, R.id.btnNumber8, R.id.btnNumber9 };

    private RestServer rest;
    /** Android's task: the screen on top last. */
    private final Deque<ActivityController<? extends Activity>> task = new ArrayDeque<>();

    @Before
    public void setUp() throws Exception {
        rest = TestSupport.startRest();
    }

    @After
    public void tearDown() {
        rest.stop();
    }

    @Test
    public void firstStartLandsOnTerms() throws Exception {
        Application app = TestSupport.startApp();
        assertSame(app, Application.instance());
        // Starting the app alone starts BTConnectionService, checked before any screen is
        // launched.
        assertEquals(BTConnectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        launch(app);
        Activity terms = follow();
        assertEquals(accessTermsActivity.class, terms.getClass());
        // Polls until btnStart becomes enabled before it reads the caption.
        TestSupport.waitFor(() -> terms.findViewById(R.id.btnStart).isEnabled());
        assertTrue(text(terms, R.id.txtCaptionContext).startsWith("Terms of use"));
    }

    @Test
    public void termsThenPrivacyAreAgreedOnTheirScreensAndLeadBackToIntro() throws Exception {
        Application app = TestSupport.startApp();
        launch(app);
        Activity terms = follow();
        TestSupport.waitFor(() -> terms.findViewById(R.id.btnStart).isEnabled());
        terms.findViewById(R.id.btnStart).performClick();
        // Agreeing to the terms goes back to IntroActivity, which starts the privacy screen on the
        // next follow.
        assertEquals(IntroActivity.class, follow().getClass());
        Activity privacy = follow();
        assertEquals(AccessPrivacyActivity.class, privacy.getClass());
        TestSupport.waitFor(() -> privacy.findViewById(R.id.btnStart).isEnabled());
        assertTrue(text(privacy, R.id.txtCaptionContext).startsWith("Privacy policy"));

        // declining leaves the app as the terms screen does, with nothing stored
        Activity declined = Robolectric.buildActivity(AccessPrivacyActivity.class, privacy.getIntent()).setup().get();
        declined.findViewById(R.id.btnCancel).performClick();
        assertTrue(declined.isFinishing());
        assertFalse(new Preference(app).get_PREF_KEY_PRIVACY());

        privacy.findViewById(R.id.btnStart).performClick();
        assertTrue(new Preference(app).get_PREF_KEY_TERMS());
        assertTrue(new Preference(app).get_PREF_KEY_PRIVACY());
        assertEquals(IntroActivity.class, follow().getClass());
    }

    @Test
    public void aSetPinIsAskedFirstAndTheRightOneLetsTheUserOnToTheMainScreen() throws Exception {
        TestSupport.setAndroidId("4f1c2a9be07d3365");
        Preference pref = new Preference(TestSupport.app());
        // Consent is stored before the start, so the later launch goes to the PIN screen instead
        // of the terms.
        pref.set_PREF_KEY_TERMS(true);
        pref.set_PREF_KEY_PRIVACY(true);
        Application app = TestSupport.startApp();

        // the user sets the PIN on the screen the settings open for it
        show(new Intent(app, appLockPasswordInputActivity.class)
                .putExtra(GlobalConstants.INTENT_EXTRA_NAME_LOCKPW_INPUT_MODE, GlobalConstants.LOCK_PASSWORD_INPUT_MODE_INPUT_TO_SET));
        type("25801");
        top().findViewById(R.id.btnNext).performClick();
        // Lets main-looper work posted after Next run before the PIN is entered a second time to
        // confirm it.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        type("25801");
        top().findViewById(R.id.btn_confirm).performClick();
        assertTrue(top().isFinishing());
        // The finished screen is dropped by hand; the restart below begins with an empty task.
        task.clear();

        // restarted with consent, the app passes the white-box self-test and starts the BLE service
        shadowOf(app).clearStartedServices();
        app = TestSupport.startApp();
        assertEquals(BTConnectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        launch(app);
        Activity lock = follow();
        assertEquals(appLockPasswordInputActivity.class, lock.getClass());
        assertEquals(GlobalConstants.LOCK_PASSWORD_INPUT_MODE_VERIFY_TO_RELEASE,
                lock.getIntent().getIntExtra(GlobalConstants.INTENT_EXTRA_NAME_LOCKPW_INPUT_MODE, -1));
        type("25801");
        // The right PIN finishes the lock screen without any confirm press and resets the
        // wrong-entry count to 0.
        assertTrue(lock.isFinishing());
        assertEquals(0, Settings.instance().getPasswordWrongCount());

        assertEquals(IntroActivity.class, follow().getClass());
        Activity notice = follow();
        assertEquals(PermissionNoticeActivity.class, notice.getClass());
        notice.findViewById(R.id.permission_notice_btn_confirm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_bt_ok).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(notice).getLastRequestedPermission();
        // The first requested permission is denied and the other two granted; the route still goes
        // back through IntroActivity.
        notice.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });

        // a new IntroActivity asks for the PIN again before it routes on
        assertEquals(IntroActivity.class, follow().getClass());
        assertEquals(appLockPasswordInputActivity.class, follow().getClass());
        type("25801");
        assertEquals(IntroActivity.class, follow().getClass());
        Activity main = follow();
        assertEquals(digitalDoorLockActivity.class, main.getClass());
        assertEquals(digitalDoorLockActivity.START_WITHSYNC, main.getIntent().getStringExtra(digitalDoorLockActivity.START_OPTION));
    }

    /** On a first start no PIN was set, so each entry is refused; the fifth shows a lockout notice that Cancel closes. */
    @Test
    public void theLockoutNoticeClosesOnCancel() throws Exception {
        Application app = TestSupport.startApp();
        show(new Intent(app, appLockPasswordInputActivity.class)
                .putExtra(GlobalConstants.INTENT_EXTRA_NAME_LOCKPW_INPUT_MODE, GlobalConstants.LOCK_PASSWORD_INPUT_MODE_VERIFY_TO_RELEASE));
        // The loop count follows Application.mCheckLimitCnt, so the notice appears on the last
        // entry.
        for (int i = 0; i < Application.mCheckLimitCnt; i++)
            type("123456");
        android.app.Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        notice.findViewById(R.id.popup_bt_cancel).performClick();
        assertFalse(notice.isShowing());
        // Cancel closes only the notice; the PIN screen stays open.
        assertFalse(top().isFinishing());
    }

    /** Starts the activity of the package manager's launch intent, as the phone's launcher does. */
    private void launch(Application app) {
        // getLaunchIntentForPackage gives the intent of the activity the launcher would open.
        show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private Activity top() {
        return task.peekLast().get();
    }

    /** Android's part: the top screen pauses and the intent's screen is created and resumed. */
    private Activity show(Intent intent) {
        // The old top pauses before the new screen is created, as in Android's order; setup then
        // creates, starts and resumes it.
        if (!task.isEmpty())
            task.peekLast().pause();
        try {
            task.addLast(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException e) {
            // A component class that cannot be loaded fails the test.
            throw new AssertionError(e);
        }
        // 1500 ms of main-looper time lets delayed work posted by the new screen run before the
        // caller looks at it.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        return top();
    }

    /**
     * Android's part after the top screen acted: the screen of this app that it started is shown, or,
     * when it only finished, the one below resumes; finished screens below the top are destroyed.
     */
    private Activity follow() {
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null || !next.getComponent().getPackageName().equals(TestSupport.app().getPackageName())));
        if (next != null) {
            show(next);
        } else {
            // The finishing top pauses, the screen below resumes, and only then is the old one
            // stopped and destroyed.
            ActivityController<? extends Activity> done = task.removeLast().pause();
            task.peekLast().resume();
            done.stop().destroy();
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        }
        for (Iterator<ActivityController<? extends Activity>> it = task.iterator(); it.hasNext();) {
            ActivityController<? extends Activity> screen = it.next();
            // The top screen is kept even when finishing, so top() still has a controller to
            // return.
            if (screen != task.peekLast() && screen.get().isFinishing()) {
                screen.stop().destroy();
                it.remove();
            }
        }
        return top();
    }

    /** Presses the keypad keys of the PIN screen on top. */
    private void type(String digits) {
        for (char digit : digits.toCharArray())
            top().findViewById(KEYS[digit - '0']).performClick();
        // Lets the screen react to the last key before the caller checks its state.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }
}
