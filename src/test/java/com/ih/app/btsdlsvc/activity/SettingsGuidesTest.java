/*
 * Drives the app's four paged guide screens under Robolectric and checks what each page shows,
 * which indicator dot is lit, and where the arrows, links and close button lead. The helpers sit
 * between the tests and the views. swipeTo moves a ViewPager and then runs the main looper past
 * the delayed dot update. page finds the fragment that the pager's adapter tagged for the current
 * item. text flattens a view tree into its TextView text, so a page can be compared with a freshly
 * inflated layout, and SettingsTermsTest reuses it. dot reads which drawable resource an indicator
 * ImageView was built from.
 */
package com.ih.app.btsdlsvc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The guides: app guide, user guide, widget guide and the registration-failure help. */
@RunWith(RobolectricTestRunner.class)
public class SettingsGuidesTest {

    /** Pages as a swipe ends: the pager selects the page; the dot change follows 10 ms later. */
    private static void swipeTo(ViewPager pager, int page) {
        // idle() alone runs only tasks due now, so it would miss the dot update posted 10 ms
        // ahead; idling for 20 ms runs it, and any dot check made after this call sees the new
        // page.
        pager.setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The view of the page the pager shows. */
    private static View page(FragmentActivity screen, ViewPager pager) {
        // FragmentPagerAdapter adds each page fragment under "android:switcher:" + container id +
        // ":" + item id, and by default the item id is the position; for pager id P on page 2 the
        // tag is android:switcher:P:2. If no fragment has that tag, shown is null and the next
        // line throws, failing the test.
        Fragment shown = screen.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
        return shown.getView();
    }

    /**
     * Depth-first concatenation, in child order and with no separator, of all TextView text under
     * v. A TextView subclass such as a Button counts as text and its children are not visited, and
     * a non-text leaf such as an ImageView adds nothing. Two trees with the same words in the same
     * order therefore compare equal even if their images differ.
     */
    static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder all = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.append(text(((ViewGroup) v).getChildAt(i)));
        return all.toString();
    }

    private static int dot(FragmentActivity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void appGuideArrowsStepThroughSixPages() {
        AppGuideActivity.CURRENT_INDEX = 0; // the page kept from an earlier visit in this process
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the pager and arrows are laid out before the loop.
        AppGuideActivity guide = Robolectric.buildActivity(AppGuideActivity.class).setup().get();
        // Expected text of pages 0 to 5 in order; each must equal the whole text of the shown
        // page, not just part of it.
        int[] steps = {R.string.guide_step1_context, R.string.guide_step2_context, R.string.guide_step3_context,
                R.string.guide_step4_context, R.string.guide_step5_context, R.string.guide_step6_context};
        for (int i = 0; i < steps.length; i++) {
            // Runs the work posted by the previous arrow click before the pager position and arrow
            // visibility are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, guide.mGuidePages.getCurrentItem());
            assertEquals(guide.getString(steps[i]), text(page(guide, guide.mGuidePages)));
            // The left arrow is hidden only on page 0 and the right arrow only on page 5. The
            // click below is skipped on page 5, so the loop ends there.
            assertEquals(i == 0 ? View.INVISIBLE : View.VISIBLE, guide.arrowLeft.getVisibility());
            assertEquals(i == 5 ? View.INVISIBLE : View.VISIBLE, guide.arrowRight.getVisibility());
            if (i < 5) guide.arrowRight.performClick();
        }
        // One step back from the last page takes the pager from 5 to 4.
        guide.arrowLeft.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, guide.mGuidePages.getCurrentItem());
    }

    /** When the system rebuilds a guide screen (as after a process restore), each page keeps its own content. */
    @Test
    public void guidePagesKeepTheirContentWhenTheScreenIsRebuilt() {
        AppGuideActivity.CURRENT_INDEX = 0;
        ActivityController<AppGuideActivity> app = Robolectric.buildActivity(AppGuideActivity.class).setup();
        // Moving to page 1 first gives the rebuilt screen a non-initial page to restore.
        app.get().arrowRight.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() destroys this activity and builds a new one from its saved state, so the page
        // fragments come back before the new adapter has made them.
        app.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Lifecycle.State.RESUMED, app.get().getLifecycle().getCurrentState()); // its pages were rebuilt
        // The restored page 1 must show step 2's text.
        assertEquals(app.get().getString(R.string.guide_step2_context), text(page(app.get(), app.get().mGuidePages)));

        ActivityController<UserGuideActivity> user = Robolectric.buildActivity(UserGuideActivity.class).setup();
        swipeTo(user.get().findViewById(R.id.vpWidgetGuidePages), 1);
        user.recreate();
        // After recreate the old pager view belongs to the destroyed activity, so it is looked up
        // again and swiped on again before the page is read.
        ViewPager pager = user.get().findViewById(R.id.vpWidgetGuidePages);
        swipeTo(pager, 1);
        assertEquals(View.VISIBLE, page(user.get(), pager).findViewById(R.id.user_guide_1).getVisibility());

        // The auto-connect option is passed in the intent. After recreate, page 1 must match a
        // fresh inflation of layout_widget_guide2, which shows that the restored page still
        // follows that option.
        ActivityController<WidgetGuideActivity> widget = Robolectric.buildActivity(WidgetGuideActivity.class, new Intent(TestSupport.app(),
                WidgetGuideActivity.class).putExtra(WidgetGuideActivity.START_OPTION, WidgetGuideActivity.START_AUCTO)).setup();
        widget.recreate();
        pager = widget.get().findViewById(R.id.vpWidgetGuidePages);
        swipeTo(pager, 1);
        assertEquals(text(LayoutInflater.from(widget.get()).inflate(R.layout.layout_widget_guide2, null)), text(page(widget.get(), pager)));

        ActivityController<RegistrationFailureSolutionActivity> help = Robolectric.buildActivity(RegistrationFailureSolutionActivity.class).setup();
        // Same check for the failure help on its third page, whose section is fail_guide_2.
        swipeTo(help.get().findViewById(R.id.view_pager), 2);
        help.recreate();
        pager = help.get().findViewById(R.id.view_pager);
        swipeTo(pager, 2);
        assertEquals(View.VISIBLE, page(help.get(), pager).findViewById(R.id.fail_guide_2).getVisibility());
    }

    @Test
    public void userGuideShowsThreeHtmlPagesAndCloses() {
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.vpWidgetGuidePages);
        // Each row lists the section view that must be visible on page i, the description
        // TextView, and the string resource that view shows.
        int[][] pages = {{R.id.user_guide_0, R.id.guide_description_0_0, R.string.guide_description_0_0},
                {R.id.user_guide_1, R.id.guide_description_1_0, R.string.guide_description_1_0},
                {R.id.user_guide_2, R.id.guide_description_2_0, R.string.guide_description_2_0}};
        int[] dots = {R.id.ivCircle01, R.id.ivCircle02, R.id.ivCircle03};
        assertEquals(3, pager.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            swipeTo(pager, i);
            View shown = page(guide, pager);
            assertEquals(View.VISIBLE, shown.findViewById(pages[i][0]).getVisibility());
            TextView description = shown.findViewById(pages[i][1]);
            // The description is set from HTML, so the expected value is the same resource passed
            // through Html.fromHtml and flattened to plain text. Comparing with the raw string
            // would fail wherever it holds tags or entities.
            assertEquals(Html.fromHtml(guide.getString(pages[i][2])).toString(), description.getText().toString());
            // Only the dot of page i uses the selected drawable; on page 1, for example, the dots
            // read default, selected, default.
            for (int d = 0; d < 3; d++)
                assertEquals(d == i ? R.drawable.guide_oval_selected_blue : R.drawable.guide_oval_default_blue, dot(guide, dots[d]));
        }
        // The cancel button closes the guide by finishing the activity.
        guide.findViewById(R.id.cancel_button).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void widgetGuideShowsTwoPagesForEachStartOption() {
        // Options and layouts are paired by index: START_POLLING uses the polling layouts and
        // START_AUCTO the auto-connect ones.
        String[] options = {WidgetGuideActivity.START_POLLING, WidgetGuideActivity.START_AUCTO};
        int[][] layouts = {{R.layout.layout_polling_widget_guide, R.layout.layout_polling_widget_guide2},
                {R.layout.layout_widget_guide, R.layout.layout_widget_guide2}};
        for (int o = 0; o < options.length; o++) {
            Intent start = new Intent(TestSupport.app(), WidgetGuideActivity.class)
                    .putExtra(WidgetGuideActivity.START_OPTION, options[o]);
            WidgetGuideActivity guide = Robolectric.buildActivity(WidgetGuideActivity.class, start).setup().get();
            ViewPager pager = guide.findViewById(R.id.vpWidgetGuidePages);
            assertEquals(2, pager.getAdapter().getCount());
            for (int i = 0; i < 2; i++) {
                swipeTo(pager, i);
                // The expected text comes from inflating the layout the page should use, so the
                // test follows the layout resources rather than copying their strings.
                String expected = text(LayoutInflater.from(guide).inflate(layouts[o][i], null));
                assertEquals(options[o] + " page " + i, expected, text(page(guide, pager)));
                // Here guide_indicator_n marks the current page and guide_indicator_d the other
                // one: page 0 reads n, d and page 1 reads d, n.
                assertEquals(i == 0 ? R.drawable.guide_indicator_n : R.drawable.guide_indicator_d, dot(guide, R.id.ivCircle01));
                assertEquals(i == 1 ? R.drawable.guide_indicator_n : R.drawable.guide_indicator_d, dot(guide, R.id.ivCircle02));
            }
        }
    }

    @Test
    public void failureHelpPagesPopupAndLinks() {
        RegistrationFailureSolutionActivity help = Robolectric.buildActivity(RegistrationFailureSolutionActivity.class).setup().get();
        ViewPager pager = help.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        int[] sections = {R.id.fail_guide_0, R.id.fail_guide_1, R.id.fail_guide_2};
        for (int i = 0; i < 3; i++) {
            swipeTo(pager, i);
            assertEquals(View.VISIBLE, page(help, pager).findViewById(sections[i]).getVisibility());
            // Only the third dot is checked: it is selected on page 2 and default on pages 0 and
            // 1.
            assertEquals(i == 2 ? R.drawable.guide_oval_selected_blue : R.drawable.guide_oval_default_blue, dot(help, R.id.ivCircle03));
        }
        // the first page's link shows the urgent-notice popup, closed by its confirm button
        swipeTo(pager, 0);
        // The link sits inside the page fragment's view, so it is reached through page() and not
        // through the activity.
        page(help, pager).findViewById(R.id.fail_guide_link_0).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.confirm_button).performClick();
        assertFalse(popup.isShowing());
        // Dismissing the popup leaves the help screen open.
        assertFalse(help.isFinishing());
        // the third page's links: the main screen (brought back, not stacked) and the settings
        swipeTo(pager, 2);
        page(help, pager).findViewById(R.id.fail_guide_link_2).performClick();
        Intent main = shadowOf(help).getNextStartedActivity();
        assertEquals(digitalDoorLockActivity.class.getName(), main.getComponent().getClassName());
        // The flags must equal exactly this pair, so any extra flag fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, main.getFlags());
        assertTrue(help.isFinishing());

        // A new screen is built because the previous one is already finishing after the
        // main-screen link.
        help = Robolectric.buildActivity(RegistrationFailureSolutionActivity.class).setup().get();
        pager = help.findViewById(R.id.view_pager);
        swipeTo(pager, 2);
        page(help, pager).findViewById(R.id.fail_guide_link_3).performClick();
        assertEquals(settingActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        assertTrue(help.isFinishing());
    }
}
