/*
 * Drives the push test bench activity end to end against a local REST server. The register button
 * adds one entry to Settings.extras, keyed by the thing id with the user id as its value. The
 * enter and leave buttons write their results into the bench's text box, and the unregister button
 * empties extras again. Every later step uses the ids read back after registering, so they all
 * depend on that first click.
 */
package com.ih.app.btsdlsvc.fcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.Settings;
import com.ih.app.btsdlsvc.TestSupport;
import com.ih.app.btsdlsvc.rest.api.LogsGet;
import com.ih.app.btsdlsvc.rest.api.LogsPost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.rest.RestServer;

/** fcm/PushActivity, the push test bench: its buttons against the REST replacement. */
@RunWith(RobolectricTestRunner.class)
public class PushBenchTest {

    @Test
    public void registersEntersLeavesAndUnregisters() throws Exception {
        RestServer rest = TestSupport.startRest();
        try {
            Activity bench = Robolectric.buildActivity(PushActivity.class).setup().get();
            EditText log = bench.findViewById(R.id.editText1);
            Settings settings = Settings.instance();

            bench.findViewById(R.id.buttonRegister).performClick();
            // Registration finishes asynchronously, so the test polls until extras holds the new
            // entry before reading from it.
            TestSupport.waitFor(() -> !settings.extras.isEmpty());
            String thngId = settings.extras.keys().nextElement();
            String userId = settings.extras.get(thngId).value;
            String entry = thngId + "/" + userId;

            bench.findViewById(R.id.buttonEnter).performClick();
            TestSupport.waitFor(() -> log.getText().toString().contains(entry + " enter Success"));
            bench.findViewById(R.id.buttonLeave).performClick();
            TestSupport.waitFor(() -> log.getText().toString().contains(entry + " leave Success"));
            LogsGet.Result logs = TestSupport.call(l -> LogsGet.ask(thngId, l));
            // Sorting makes the check independent of the order in which the server returns the two
            // logs.
            assertArrayEquals(new Object[]{LogsPost.InOut.DIN, LogsPost.InOut.DOT},
                    Arrays.stream(logs.logs).map(l -> l.entDstnct).sorted().toArray());

            bench.findViewById(R.id.buttonUnregister).performClick();
            // The delete result is logged with the user id, which ties it to the entry registered
            // above.
            TestSupport.waitFor(() -> log.getText().toString().contains("DELETE:" + userId + " / Success"));
            assertTrue(settings.extras.isEmpty());
        } finally {
            // Stopped in finally so a failed wait or assertion does not leave the server running
            // for later tests.
            rest.stop();
        }
    }
}
