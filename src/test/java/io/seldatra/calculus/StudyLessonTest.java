/*
 * Drives the launcher's Study tab and the lesson screen it starts under Robolectric, asserting on
 * the rows of the tab's RecyclerView and on the started lesson activity. Each test begins with
 * openStudy, which builds MainActivity, turns the pager to page 1 and lays the window out at
 * 1080×1920 so the list has child views to read. tap clicks a row's card and lays out again so
 * rows() sees the new level. openLesson pauses and stops the launcher and feeds its next started
 * intent to a fresh SingleFragmentActivity, and closeLesson undoes this in reverse order. The
 * purchased flag in the billing stub is static, so tearDown clears it after every test.
 */
package io.seldatra.calculus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import app.progress.StudyProgress;
import app.res.AppStore;
import app.study.LessonFragment;
import app.study.StudyFragment;
import io.seldatra.android.activity.MainActivity;
import io.seldatra.android.activity.SingleFragmentActivity;
import io.seldatra.android.ui.CustomWebView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 and 4: the Study tab's unit tree and the lesson screen it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.study") // LessonFragment's read time on the looper's clock
public class StudyLessonTest {
    /**
     * Kept so closeLesson can restart the same launcher after openLesson has stopped it.
     */
    private ActivityController<MainActivity> mainCtl;
    private MainActivity main;
    private RecyclerView list;
    /**
     * Set only by openLesson, so closeLesson and any test that pauses or resumes the lesson must
     * call openLesson first.
     */
    private ActivityController<SingleFragmentActivity> lessonCtl;

    @After
    public void tearDown() {
        // The purchased set is static and can outlive a test, so it is cleared here rather than
        // assumed empty at the start of the next one.
        billing.BillingClient.setPurchasedForTest("premium", false);
    }

    private static void idle() {
        // Runs every main-looper task already due without moving the clock; delayed work such as
        // the tip needs idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // RecyclerView only creates child views for rows that fit after a real measure and layout,
        // so getChildAt sees nothing until this pass and never sees rows below 1920 px.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        idle();
    }

    private void openStudy() {
        mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainCtl.get();
        ViewPager pager = main.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        idle();
        layout(main);
        // If no StudyFragment is found, list keeps its old value, which is null on the first call.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof StudyFragment) {
                list = f.getView().findViewById(R.id.recycler_view);
            }
        }
        layout(main);
    }

    /** The names of the rows after the ad row, in order. */
    private List<String> rows() {
        // The loops start at child 1, so this fails early if child 0 is not the ad row, for
        // instance after the list has scrolled.
        assertEquals(R.id.adview_container, list.getChildAt(0).getId());
        List<String> names = new ArrayList<>();
        for (int i = 1; i < list.getChildCount(); i++) {
            TextView extra = list.getChildAt(i).findViewById(R.id.extra_info);
            String text = ((TextView) list.getChildAt(i).findViewById(R.id.text_name)).getText().toString();
            // An extra_info text of "(6)" next to "Practice" gives "Practice (6)"; when extra_info
            // is not visible the name stands alone, as "Lesson" does.
            names.add(extra.getVisibility() == View.VISIBLE ? text + " " + extra.getText().toString().trim() : text);
        }
        return names;
    }

    private View row(String name) {
        for (int i = 1; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only text_name is matched, so row("Flashcards") finds the row that rows() lists as
            // "Flashcards (4)", and the first match wins, which is the path row when a unit's name
            // is also at the top.
            if (name.equals(((TextView) row.findViewById(R.id.text_name)).getText().toString())) {
                return row;
            }
        }
        // The message lists the rows actually present, to show what the list held when the lookup
        // failed.
        throw new AssertionError("no row " + name + " in " + rows());
    }

    private void tap(String name) {
        row(name).findViewById(R.id.card_view).performClick();
        idle();
        // The click changes what the list shows, so it is laid out again before anyone reads rows.
        layout(main);
    }

    /** Taps the rows named, closes the interstitial if one shows and opens the started lesson screen. */
    private SingleFragmentActivity openLesson(String... names) {
        for (String name : names) {
            tap(name);
        }
        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog can return an older dialog that has already been dismissed, such as
        // an upgrade offer, so isShowing decides whether there is an interstitial to close; with
        // premium nothing is showing and the lesson has already started.
        if (ad != null && ad.isShowing()) {
            // The lesson starts only after the interstitial closes; before that no activity has
            // been started, as lessonOpensAfterTheInterstitial checks.
            ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        // Reading the intent takes it off the shadow's queue, so a later call returns only
        // activities started after this point.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The launcher is paused and stopped before the lesson is built because Robolectric does
        // not start the activity itself; this is the lifecycle it would go through when covered.
        mainCtl.pause().stop();
        lessonCtl = Robolectric.buildActivity(SingleFragmentActivity.class, intent).setup();
        layout(lessonCtl.get());
        return lessonCtl.get();
    }

    /** Leaves the lesson screen and returns to the launcher. */
    private void closeLesson() {
        // The lesson is paused and destroyed before the launcher resumes, so its stored progress
        // is already saved when the list binds again; readTimeFeedsTheProgressPies relies on this
        // to see the check marks.
        lessonCtl.pause().stop().destroy();
        mainCtl.restart().start().resume();
        layout(main);
    }

    private static CustomWebView web(Activity lesson) {
        return lesson.findViewById(R.id.web_content);
    }

    private boolean locked(String name) {
        View row = row(name);
        // All three conditions must hold together; a locked row shows icon and progress_holder
        // while chart_progress is hidden.
        return row.findViewById(R.id.icon).getVisibility() == View.VISIBLE
                && row.findViewById(R.id.progress_holder).getVisibility() == View.VISIBLE
                && row.findViewById(R.id.chart_progress).getVisibility() == View.GONE;
    }

    // Job 3: the root rows, then a unit opens with its detail row, child units and sections.
    @Test
    public void studyTabOpensUnitsWithTheirSections() {
        openStudy();
        assertEquals(List.of("Limits", "Derivatives", "Integrals", "Welcome to calculus"), rows());
        assertEquals(View.VISIBLE, row("Limits").findViewById(R.id.chart_progress).getVisibility());

        tap("Limits");
        // Once a unit is opened, its own row comes first, then its child units, then its sections
        // with their counts.
        assertEquals(List.of("Limits", "Limit definition", "Continuity", "Practice (6)", "Flashcards (4)", "Glossary (3)"), rows());
        assertEquals(View.VISIBLE, row("Limits").findViewById(R.id.arrow).getVisibility());
        assertEquals(View.GONE, row("Continuity").findViewById(R.id.arrow).getVisibility());

        tap("Limit definition");
        assertEquals(List.of("Limit definition", "Lesson", "Practice (3)", "Flashcards (2)", "Glossary (1)"), rows());
    }

    // Job 3: tapping the unit in the path goes up one level, and the sections there keep that level's name.
    @Test
    public void theUnitInThePathGoesBackUp() {
        openStudy();
        tap("Limits");
        tap("Limit definition");
        // The second tap hits the path row, which row() finds first, so the list goes up to the
        // Limits level.
        tap("Limit definition");
        assertEquals(List.of("Limits", "Limit definition", "Continuity", "Practice (6)", "Flashcards (4)", "Glossary (3)"), rows());
        tap("Flashcards");
        Intent cards = shadowOf(main).getNextStartedActivity();
        // The flashcard screen takes its title from the level the section sits at, here Limits.
        assertEquals("Limits", cards.getBundleExtra("args_intent_extra").getString("args_title"));

        tap("Limits");
        assertEquals(List.of("Limits", "Derivatives", "Integrals", "Welcome to calculus"), rows());
    }

    // Job 3: the flashcard row's filter strip changes that row's count and the cards it opens.
    @Test
    public void flashcardFilterChangesTheRow() {
        openStudy();
        tap("Limits");
        // One tap moves the filter to saved cards, of which there are none, so tapping the row
        // only shows a toast and starts nothing.
        assertEquals("Saved flashcards", cycleFlashcardFilter());
        assertTrue(rows().contains("Flashcards (0)"));
        tap("Flashcards");
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("No flashcards available", ShadowToast.getTextOfLatestToast());

        assertEquals("Unsaved flashcards", cycleFlashcardFilter());
        assertTrue(rows().contains("Flashcards (4)"));
        tap("Flashcards");
        // The 4 assets passed on match the count the row shows.
        assertEquals(4, shadowOf(main).getNextStartedActivity().getBundleExtra("args_intent_extra").getParcelableArrayList("args_assets").size());
    }

    /** Taps the flashcard row's filter strip and returns the filter it then names. */
    private String cycleFlashcardFilter() {
        row("Flashcards").findViewById(R.id.view_toolbar).performClick();
        idle();
        layout(main);
        // The row is looked up again because the list may bind it into a different view after
        // layout.
        return ((TextView) row("Flashcards").findViewById(R.id.saved_status_text)).getText().toString();
    }

    // Job 3: the premium unit stays locked for a free user and offers the upgrade; premium opens it.
    @Test
    public void lockedUnitOffersUpgradeUntilPremium() {
        openStudy();
        assertTrue(locked("Integrals"));
        assertFalse(locked("Derivatives"));
        tap("Integrals");
        tap("Antiderivatives");
        // Lesson, Practice and Glossary each open the upgrade offer; the negative button dismisses
        // it without buying.
        for (String section : new String[] {"Lesson", "Practice", "Glossary"}) {
            tap(section);
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Upgrade to Premium", shadowOf(offer).getTitle().toString());
            offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
        }
        tap("Flashcards");
        // Accepting the offer calls the billing stub, which always reports the purchase as unpaid,
        // so a toast appears and no screen opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Purchase not completed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(locked("Lesson"));

        billing.BillingClient.setPurchasedForTest("premium", true);
        // A new launcher is built so its rows are bound with the flag set; the earlier launcher is
        // left as it was.
        openStudy();
        assertFalse(locked("Integrals"));
        // No interstitial for premium: the lesson opens at once.
        assertTrue(web(openLesson("Integrals", "Antiderivatives", "Lesson")).getUrl().endsWith("lessons/antiderivatives.html"));
    }

    // Job 4: a lesson row shows the interstitial, and closing it opens the lesson page.
    @Test
    public void lessonOpensAfterTheInterstitial() {
        openStudy();
        tap("Welcome to calculus");
        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ad", shadowOf(ad).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        SingleFragmentActivity lesson = openLesson();
        assertTrue(lesson.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LessonFragment);
        assertEquals("Welcome to calculus", lesson.getTitle().toString());
        assertEquals("file:///android_asset/lessons/welcome.html", shadowOf(web(lesson)).getLastLoadedUrl());
    }

    // Job 4: read time and percent are stored on pause, capped at 100, and feed the unit pies.
    @Test
    public void readTimeFeedsTheProgressPies() {
        openStudy();
        openLesson("Limits", "Limit definition", "Lesson");
        // idleFor moves the clock that LessonFragment reads, so these 20 s count as 20 s of
        // reading time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Pausing is what stores the read time and percent.
        lessonCtl.pause();
        StudyProgress progress = AppStore.getStudyProgress(main, 2);
        assertEquals(20000, progress.readTime, 500);
        // 20 s gives 40 here; at that rate the 60 s reached below would give 120, so expecting
        // exactly 100 there checks the cap.
        assertEquals(40f, progress.readPercent, 1f);
        assertEquals(progress.readPercent, AppStore.getProgress(main, 4), 0.01f);
        // With a percent of 40, these two AppStore progress values must be 40 and 20.
        assertEquals(progress.readPercent / 2, AppStore.getProgress(main, 1), 0.01f);

        lessonCtl.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        closeLesson();
        progress = AppStore.getStudyProgress(main, 2);
        // 20 s before the pause plus 40 s after resume gives 60 s, with closeLesson's pause
        // storing the total.
        assertEquals(60000, progress.readTime, 1000);
        assertEquals(100f, progress.readPercent, 0.01f);
        // Back on the list, the finished lesson and its unit show the check instead of the pie.
        assertEquals(View.VISIBLE, row("Lesson").findViewById(R.id.chart_check).getVisibility());
        assertEquals(View.VISIBLE, row("Limit definition").findViewById(R.id.chart_check).getVisibility());
    }

    // Job 4: the menu steps the font size, and the next lesson starts at the stored size.
    @Test
    public void fontSizeIsKept() {
        openStudy();
        SingleFragmentActivity lesson = openLesson("Welcome to calculus");
        // The web view starts at 16; each menu step changes the size by 1, so one decrease and two
        // increases end at 17.
        assertEquals(16, web(lesson).getSettings().getDefaultFontSize());
        shadowOf(lesson).clickMenuItem(R.id.action_font_decrease);
        assertEquals(15, web(lesson).getSettings().getDefaultFontSize());
        shadowOf(lesson).clickMenuItem(R.id.action_font_increase);
        shadowOf(lesson).clickMenuItem(R.id.action_font_increase);
        assertEquals(17, PreferenceManager.getDefaultSharedPreferences(lesson).getInt("key_web_font_size", 0));
        closeLesson();

        // A newly opened lesson starts at 17, the stored value, not the default 16.
        assertEquals(17, web(openLesson("Welcome to calculus")).getSettings().getDefaultFontSize());
    }

    // Job 4: the indicator's position follows the page's scroll.
    @Test
    public void scrollIndicatorFollowsThePage() {
        openStudy();
        SingleFragmentActivity lesson = openLesson("Welcome to calculus");
        View indicator = lesson.findViewById(R.id.scroll_indicator);
        web(lesson).scrollTo(0, 100);
        float y = indicator.getY();
        assertNotEquals(0f, y, 0.01f);
        web(lesson).scrollTo(0, 200);
        // The indicator's position is proportional to the scroll: scrolling to 200 puts it at
        // twice the position it had at 100, and 0 puts it back at 0.
        assertEquals(2 * y, indicator.getY(), 0.01f);
        web(lesson).scrollTo(0, 0);
        assertEquals(0f, indicator.getY(), 0.01f);
    }

    // Job 4: the tip comes 2 s after resume until it is confirmed, then never again.
    @Test
    public void highlightTipShowsUntilConfirmed() {
        openStudy();
        SingleFragmentActivity lesson = openLesson("Welcome to calculus");
        AlertDialog tip = nextTip();
        assertEquals(lesson.getString(R.string.highlight_tip), shadowOf(tip).getMessage().toString());
        // Cancelling rather than pressing the button stores nothing, so the next resume schedules
        // the tip again.
        tip.cancel();
        idle();
        lessonCtl.pause().resume();
        nextTip().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Only the positive button sets this preference, and once it is true no tip appears.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(lesson).getBoolean("key_prefs_highlight_tip", false));

        int shown = ShadowDialog.getShownDialogs().size();
        lessonCtl.pause().resume();
        // 3 s is longer than the tip's 2 s delay, so an unchanged count of shown dialogs means no
        // tip was scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    private static AlertDialog nextTip() {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        // A different instance proves a new dialog was created during the 2 s, not the earlier one
        // still being returned.
        assertNotSame(before, tip);
        assertTrue(tip.isShowing());
        return tip;
    }

    // Job 4: the page's highlight bridge keeps highlights per lesson.
    @Test
    public void highlightsAreKeptPerLesson() {
        openStudy();
        SingleFragmentActivity lesson = openLesson("Welcome to calculus");
        CustomWebView.HighlightBridge bridge =
                (CustomWebView.HighlightBridge) shadowOf(web(lesson)).getJavascriptInterface("HighlightBridge");
        bridge.save("[\"x\"]");
        // A fresh bridge built with 1 reads what the page's bridge saved, so storage is keyed by
        // that number and not by the bridge instance.
        assertEquals("[\"x\"]", new CustomWebView.HighlightBridge(lesson, 1).load());
        bridge.save("[\"y\"]");
        // A second save replaces the first value and does not add to it.
        assertEquals("[\"y\"]", new CustomWebView.HighlightBridge(lesson, 1).load());
        // Nothing has been saved under 2, so loading it gives null.
        assertNull(new CustomWebView.HighlightBridge(lesson, 2).load());
    }
}
