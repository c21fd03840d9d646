/*
 * Checks the legal pages that the usage guide opens and the connection report that the inquiry
 * screen opens. All of them are shown by TermsAndPolicyActivity, in a mode passed as the
 * EXTRA_NAME_ACTIVITY_MODE extra. A local REST server is started before each test. The expected
 * terms and privacy texts are read from the content.json resource beside RestServer, so the text
 * is not copied into the test. body and caption read the page's text view and the title in the
 * action bar's custom view.
 */
package com.ih.app.btsdlsvc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.TestSupport;
import com.ih.app.btsdlsvc.data.Preference;
import com.ih.app.btsdlsvc.serviceNew.DoorServiceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import standin.rest.RestServer;

/** The usage guide's legal pages (terms, privacy, open-source licences) and the connection-status report. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTermsTest {

    private RestServer rest;

    @Before
    public void setUp() throws Exception {
        rest = TestSupport.startedApp("0123456789abcdef");
    }

    @After
    public void tearDown() {
        // rest is null when a test has already stopped the server itself, as the no-server test
        // does.
        if (rest != null) rest.stop();
    }

    private static TextView body(TermsAndPolicyActivity page) {
        return page.findViewById(R.id.txtCaptionContext);
    }

    private static String caption(TermsAndPolicyActivity page) {
        return ((TextView) page.getSupportActionBar().getCustomView().findViewById(R.id.txtCaption)).getText().toString();
    }

    @Test
    public void usageGuideOpensTermsPrivacyAndLicences() throws Exception {
        // The ENG entries are the expected texts for modes 1 and 2. Mode 3 has no text (null) and
        // is checked by its layout instead.
        JsonObject content = JsonParser.parseReader(new InputStreamReader(
                RestServer.class.getResourceAsStream("content.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        UsageGuideActivity guide = Robolectric.buildActivity(UsageGuideActivity.class).setup().get();
        int[] rows = {R.id.ibServiceTerms, R.id.ibPrivacyPolicy, R.id.ibOpenSource};
        int[] captions = {R.string.agreement_using_service_title, R.string.privacy_policy, R.string.openSource_title};
        String[] texts = {content.getAsJsonObject("terms").get("ENG").getAsString(),
                content.getAsJsonObject("privacy").get("ENG").getAsString(), null};
        // Mode numbers 1 to 3 index rows, captions and texts at mode - 1, and the started intent
        // must carry the same number; the privacy row, for example, starts mode 2.
        for (int mode = 1; mode <= 3; mode++) {
            Intent started = TestSupport.click(guide, rows[mode - 1], TermsAndPolicyActivity.class);
            assertEquals(mode, started.getIntExtra(TermsAndPolicyActivity.EXTRA_NAME_ACTIVITY_MODE, 0));
            TermsAndPolicyActivity page = Robolectric.buildActivity(TermsAndPolicyActivity.class, started).setup().get();
            assertEquals(page.getString(captions[mode - 1]), caption(page));
            if (texts[mode - 1] != null) {
                // The body is filled only after the server replies, so the test waits for any text
                // before comparing.
                TestSupport.waitFor(() -> body(page).getText().length() > 0);
                assertEquals(texts[mode - 1], body(page).getText().toString());
            } else {
                // the licence layout replaces the text page
                String licences = SettingsGuidesTest.text(page.getLayoutInflater().inflate(R.layout.layout_opensource_license, null));
                // Both sides go through the same text flattening, so the whole content view must
                // read exactly like a freshly inflated licence layout.
                assertEquals(licences, SettingsGuidesTest.text(page.findViewById(android.R.id.content)));
            }
        }
    }

    @Test
    public void termsWithoutServerShowNetworkError() throws Exception {
        // Stopping the server before the page is built makes its text request fail; rest is set to
        // null so tearDown skips it.
        rest.stop();
        rest = null;
        Intent start = new Intent(TestSupport.app(), TermsAndPolicyActivity.class)
                .putExtra(TermsAndPolicyActivity.EXTRA_NAME_ACTIVITY_MODE, TermsAndPolicyActivity.ACTIVITY_MODE_SERVICE_TERMS);
        TermsAndPolicyActivity page = Robolectric.buildActivity(TermsAndPolicyActivity.class, start).setup().get();
        Dialog error = TestSupport.popup(page.getString(R.string.network_err_context));
        assertNotNull(error);
        assertEquals(page.getString(R.string.network_err_context),
                ((TextView) error.findViewById(R.id.popup_content)).getText().toString());
        // After the failed load the body stays empty.
        assertEquals("", body(page).getText().toString());
    }

    @Test
    public void connectionReportShowsWhatThePhoneReports() {
        Context app = TestSupport.app();
        // LOCATION_MODE_HIGH_ACCURACY is 3 in the platform constants, which is the 3 in the
        // report's GPS line.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        Preference pref = new Preference(app);
        // Only slot 1 holds a MAC. With slots 0 and 2 empty, the DOORLOCK MAC line shows that
        // single address.
        pref.set_PREF_KEY_LOCK_INDEX(0, "");
        pref.set_PREF_KEY_LOCK_INDEX(1, "AA:BB:CC:DD:EE:03");
        pref.set_PREF_KEY_LOCK_INDEX(2, "");
        DoorServiceUtil.loadMacDevices(app); // as the start screen loads the door slots

        InquiryActivity inquiry = Robolectric.buildActivity(InquiryActivity.class).setup().get();
        inquiry.findViewById(R.id.ibConnectionFail).performClick();
        Intent started = shadowOf(inquiry).getNextStartedActivity();
        TermsAndPolicyActivity page = Robolectric.buildActivity(TermsAndPolicyActivity.class, started).setup().get();
        assertEquals(page.getString(R.string.connectionFailActivity_title), caption(page));
        // Every line ends with a newline, the last one included. Notification Status reads false
        // because the shadow NotificationManager was set to disabled above.
        assertEquals("Bluetooth Service Status : false\n"
                + "GPS Status : true(3 - ONLY/BATTERY/HIGH)\n"
                + "Notification Status : false\n"
                + "DOORLOCK MAC : AA:BB:CC:DD:EE:03\n", body(page).getText().toString());
    }
}
