/*
 * Start runner, the phone's part of starting the app (no app code): Robolectric creates the Application
 * named in the manifest, this class starts the REST replacement and points the `targetApiUrl` setting at
 * it, then starts the activity of the package manager's launch intent and each activity the app starts
 * in turn, as Android's activity manager would, and prints the screen left showing and its visible texts.
 * Run: mvn -B -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 * With -Dscreen=<activity class> it starts that screen instead, as `am start -n` does (only an exported one),
 * and each -Dextra.<name>=<value> is given to the first screen as a string extra.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import standin.rest.RestServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RestServer rest = new RestServer();
        rest.start(0);
        try {
            app.getSharedPreferences("Setting", Context.MODE_PRIVATE).edit()
                    .putString("targetApiUrl", rest.getBaseUrl()).commit();

            String named = System.getProperty("screen");
            Intent intent = named == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                    : new Intent().setClassName(app.getPackageName(), named);
            if (named != null && !app.getPackageManager().getActivityInfo(intent.getComponent(), 0).exported)
                throw new SecurityException("not exported: " + named);
            for (String name : System.getProperties().stringPropertyNames())
                if (name.startsWith("extra."))
                    intent.putExtra(name.substring("extra.".length()), System.getProperty(name));
            ActivityController<? extends Activity> shown = null;
            for (int i = 0; i < 10 && intent != null; i++) {
                Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                if (shown != null)
                    shown.pause();
                shown = Robolectric.buildActivity(screen, intent).setup();
                settle();
                intent = nextOwnActivity(app);
            }

            System.out.println("Screen: " + shown.get().getClass().getName());
            printTexts(shown.get().getWindow().getDecorView());
        } finally {
            rest.stop();
        }
    }

    /** Runs the main looper (the app's delayed steps) until no REST call is running for half a second of its time. */
    private static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        for (int i = 0; i < 200 && quiet < 15; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(20);
        }
    }

    /** The next activity of this app that the app asked Android to start; intents to other apps are left to them. */
    private static Intent nextOwnActivity(Application app) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName()))
                return next;
        }
        return null;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
