/*
 * Robolectric tests for MainActivity as launched: the copied content database, the five tabs,
 * dashboard counts and times, the rating dialog, the overflow menu and ads. launch builds the
 * activity and lays it out. Helpers then write reading progress and answers through AppStore and
 * shift the rating timestamp in default shared preferences, and resume makes the activity run its
 * resume path over the changed state. Premium is switched through BillingClient's test hook and
 * reset after each test; dialogs are counted through ShadowDialog.
 */
package io.seldatra.calculus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import ads.BannerView;
import app.progress.StudyProgress;
import app.res.AppStore;
import app.res.Premium;
import app.state.AnswerState;
import app.state.QuestionState;
import app.study.StudyFragment;
import app.study.UnitListFragment;
import billing.BillingClient;
import io.seldatra.android.activity.MainActivity;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 12 and 13: the launcher, its dashboard, the overflow menu and the ads. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Preference keys read by the tests for the rating dialog: whether it may still ask, and when
     * it last asked.
     */
    private static final String KEY_RATE = "key_show_rate_dialog";
    private static final String KEY_RATE_AT = "key_show_rate_dialog_last_requested_at";

    private ActivityController<MainActivity> controller;
    /**
     * The activity from the latest launch; text, menu and prefs all read from it.
     */
    private MainActivity activity;

    @After
    public void tearDown() {
        BillingClient.setPurchasedForTest("premium", false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        layout();
        return activity;
    }

    /**
     * Lays the window out at a fixed 1080x1920 so lists bind their rows, idling before and after
     * to run posted work.
     */
    private void layout() {
        idle();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        idle();
    }

    /**
     * Pause then resume so the activity's resume path runs again over state the test has just
     * changed.
     */
    private void resume() {
        controller.pause().resume();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Menu menu() {
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Fails the test if the menu has no item with that id.
     */
    private void tapMenu(int id) {
        assertTrue(menu().performIdentifierAction(id, 0));
        idle();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    // Stores an answered question as the question screen does: 5 correct, 6 wrong.
    private void answer(long questionId, long unitId, long answerId, long millis, int state) {
        // Two records are written: the answer for its unit, then the question's state pointing at
        // that answer with its time and sort order.
        AnswerState answer = new AnswerState();
        answer.answerId = answerId;
        answer.unitId = unitId;
        answer.position = 1;
        answer.state = state;
        AppStore.saveAnswer(activity, answer);
        QuestionState question = AppStore.getQuestionState(activity, questionId, unitId);
        question.answerId = answerId;
        question.elapsedTime = millis;
        question.sortOrder = 1;
        AppStore.saveQuestionState(activity, question);
    }

    /**
     * Records one lesson's reading time in milliseconds and the percent read.
     */
    private void read(long lessonId, long millis, float percent) {
        StudyProgress progress = new StudyProgress();
        progress.lessonId = lessonId;
        progress.readTime = millis;
        progress.readPercent = percent;
        AppStore.saveStudyProgress(activity, progress);
    }

    private void installApp(String action, String scheme) {
        ComponentName app = new ComponentName("com.example.app", "com.example.app.Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // Registers an activity for this action and scheme with Robolectric's package manager, so
        // intent resolution finds a handler.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private int dialogCount() {
        // ShadowDialog keeps every dialog shown during the test, dismissed ones included, so this
        // is a running total.
        return ShadowDialog.getShownDialogs().size();
    }

    private void daysPass(int days) {
        // The assert requires the dialog to have asked once already; subtracting moves the
        // last-ask time back as if that many days had passed.
        long at = prefs().getLong(KEY_RATE_AT, 0);
        assertTrue(at > 0);
        prefs().edit().putLong(KEY_RATE_AT, at - TimeUnit.DAYS.toMillis(days)).commit();
    }

    /**
     * Switches to the tab at position, lays it out, and returns the view bound at adapter position
     * 0 of that tab's list.
     */
    private View firstRow(Class<? extends Fragment> tab, int position) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(position, false);
        layout();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
                return list.findViewHolderForAdapterPosition(0).itemView;
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    /**
     * A row holds a banner when its ad container has a BannerView child.
     */
    private static boolean holdsBanner(View row) {
        ViewGroup container = row.findViewById(R.id.adview_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof BannerView) {
                return true;
            }
        }
        return false;
    }

    // Job 1
    @Test
    public void launcherCopiesContentDatabaseAndShowsFiveTabs() {
        launch();
        // After launch the content database must exist as a file, and its version must read 7.
        File db = activity.getDatabasePath("seldatra_content.db");
        assertTrue(db.exists());
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(7, copy.getVersion());
        copy.close();

        ViewPager pager = activity.findViewById(R.id.view_pager);
        ViewGroup strip = activity.findViewById(R.id.pager_tab_strip);
        String[] titles = {"Dashboard", "Study", "Practice", "Flashcards", "Glossary"};
        assertEquals(titles.length, pager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            pager.setCurrentItem(i, false);
            layout();
            // The strip's middle text is the current tab's title.
            assertEquals(titles[i], ((TextView) strip.getChildAt(1)).getText().toString());
        }
    }

    // Job 2
    @Test
    public void dashboardShowsContentCounts() {
        launch();
        assertEquals("3", text(R.id.units));
        assertEquals("7", text(R.id.lessons));
        // Questions read total / answered; three answers below turn 18 / 0 into 18 / 3.
        assertEquals("18 / 0", text(R.id.questions));
        assertEquals("6 / 0", text(R.id.assessments));
        assertEquals("12", text(R.id.flashcards));
        assertEquals("10", text(R.id.glossaries));
        assertEquals("0:00 / 0:00", text(R.id.time));
        assertEquals("0:00 / 0:00", text(R.id.quiz_time));
        assertEquals("0", text(R.id.score_study));
        assertEquals("0", text(R.id.score_practice));
        // No progress yet, so no rating dialog.
        assertEquals(0, dialogCount());
    }

    @Test
    public void dashboardFollowsStoredResults() {
        launch();
        // Reads two lessons and answers three questions, two in unit 4 and one in unit 5.
        read(2, 90_000, 60);
        read(3, 30_000, 0);
        answer(1, 4, 3, 30_000, 5);
        answer(2, 4, 7, 40_000, 5);
        answer(4, 5, 14, 50_000, 6);
        ShadowLog.clear();
        resume();

        // Reading time as total / mean per lesson: 90 s + 30 s = 2:00, over two lessons = 1:00.
        assertEquals("2:00 / 1:00", text(R.id.time));
        // Answer time as total / mean: 30 + 40 + 50 s = 2:00, over three answers = 0:40.
        assertEquals("2:00 / 0:40", text(R.id.quiz_time));
        // 60 % of one of the six unit lessons.
        assertEquals("10", text(R.id.score_study));
        // 2 correct of 3.
        assertEquals("67", text(R.id.score_practice));
        assertEquals("18 / 3", text(R.id.questions));
        // Answers in units 4 and 5 turn 6 / 0 into 6 / 2.
        assertEquals("6 / 2", text(R.id.assessments));

        // User properties are read from Robolectric's captured log; clearing it before resume
        // keeps only this pass.
        String logs = ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
        assertTrue(logs, logs.contains("user property study_completed=10.0"));
        assertTrue(logs, logs.contains("user property premium=false"));
    }

    @Test
    public void upgradeCardOpensOfferAndHidesForPremium() {
        launch();
        View holder = activity.findViewById(R.id.upgrade_holder);
        // A free user sees the upgrade card; after premium is turned on, resume hides it.
        assertEquals(View.VISIBLE, holder.getVisibility());
        activity.findViewById(R.id.upgrade_card).performClick();
        idle();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertEquals("Upgrade now", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        offer.dismiss();

        BillingClient.setPurchasedForTest("premium", true);
        resume();
        assertEquals(View.GONE, holder.getVisibility());
    }

    @Test
    public void rateDialogShowsTwiceAtMostSevenDaysApart() {
        launch();
        // A small amount of reading progress is enough for resume to ask for a rating.
        read(2, 1000, 5);
        resume();
        assertEquals(1, dialogCount());
        assertEquals("Enjoying Calculus?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Dismissing the dialog leaves asking on.
        assertTrue(prefs().getBoolean(KEY_RATE, true));

        // Six days since the last ask is too soon, so the count stays at 1; two more days (eight
        // in all) show the dialog again.
        daysPass(6);
        resume();
        assertEquals(1, dialogCount());

        daysPass(2);
        resume();
        assertEquals(2, dialogCount());
        // After the second showing the flag is off, so no later resume asks, even 30 days on.
        assertFalse(prefs().getBoolean(KEY_RATE, true));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        daysPass(30);
        resume();
        assertEquals(2, dialogCount());
    }

    @Test
    public void rateDialogButtonEndsAsking() {
        launch();
        answer(1, 4, 3, 1000, 5);
        resume();
        assertEquals(1, dialogCount());
        // The positive button turns asking off at once, so even eight days later no dialog
        // appears.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs().getBoolean(KEY_RATE, true));

        daysPass(8);
        resume();
        assertEquals(1, dialogCount());
    }

    @Test
    public void rateDialogFeedbackOpensMailApp() {
        launch();
        // Registers a mailto handler so the feedback intent can resolve.
        installApp(Intent.ACTION_SENDTO, "mailto");
        read(2, 1000, 5);
        resume();
        // The negative button is the feedback choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("mailto", started.getData().getScheme());
    }

    // Job 12
    @Test
    public void overflowUpgradeGoesToBillingAndStaysUnpaid() {
        launch();
        assertTrue(menu().findItem(R.id.action_upgrade).isVisible());
        tapMenu(R.id.action_upgrade);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Upgrade to Premium", shadowOf(offer).getTitle().toString());
        // The purchase does not complete here: a toast reports it and premium stays off.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Purchase not completed", ShadowToast.getTextOfLatestToast());
        assertFalse(Premium.getInstance().isPremium(activity));
    }

    @Test
    public void appVersionAndUpgradeItemFollowPremium() {
        launch();
        tapMenu(R.id.action_app_version);
        String free = ShadowToast.getTextOfLatestToast();
        // The version toast names the free edition.
        assertTrue(free, free.contains("1.47.47") && free.contains("Free"));

        BillingClient.setPurchasedForTest("premium", true);
        resume();
        // With premium on, the upgrade item is hidden and the toast names Premium.
        assertFalse(menu().findItem(R.id.action_upgrade).isVisible());
        tapMenu(R.id.action_app_version);
        String premium = ShadowToast.getTextOfLatestToast();
        assertTrue(premium, premium.contains("1.47.47") && premium.contains("Premium"));
    }

    @Test
    public void privacyPolicyOpensOnlyWhenAnAppCanView() {
        launch();
        tapMenu(R.id.action_privacy_policy);
        // With no app able to view http, the tap starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        installApp(Intent.ACTION_VIEW, "http");
        tapMenu(R.id.action_privacy_policy);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http", started.getData().getScheme());
    }

    // Job 13
    @Test
    public void bannerRowHeadsListsOnlyForFreeUsers() {
        launch();
        // Position 2 holds UnitListFragment and position 1 StudyFragment; for a free user both
        // lists carry the banner in their first row.
        assertTrue(holdsBanner(firstRow(UnitListFragment.class, 2)));
        assertTrue(holdsBanner(firstRow(StudyFragment.class, 1)));
        // Destroys the first activity before relaunching, so only one MainActivity is live.
        controller.pause().stop().destroy();

        BillingClient.setPurchasedForTest("premium", true);
        launch();
        assertFalse(holdsBanner(firstRow(UnitListFragment.class, 2)));
        assertFalse(holdsBanner(firstRow(StudyFragment.class, 1)));
    }

    @Test
    public void interstitialShowsBeforeProceedingForFreeUsersOnly() {
        launch();
        // A one-slot array lets the lambda set a flag the test can read.
        boolean[] proceeded = new boolean[1];
        activity.showInterstitial(() -> proceeded[0] = true);
        idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // The callback waits until the ad is closed.
        assertFalse(proceeded[0]);
        ad.dismiss();
        idle();
        assertTrue(proceeded[0]);
        // The next ad was loaded when this one showed.
        activity.showInterstitial(() -> { });
        idle();
        // The second ad shows right away, bringing the dialog total to 2.
        assertEquals(2, dialogCount());
        controller.pause().stop().destroy();

        BillingClient.setPurchasedForTest("premium", true);
        launch();
        // Baseline count: for a premium user no ad dialog appears and the callback runs at once.
        int shown = dialogCount();
        proceeded[0] = false;
        activity.showInterstitial(() -> proceeded[0] = true);
        idle();
        assertTrue(proceeded[0]);
        assertEquals(shown, dialogCount());
    }
}
