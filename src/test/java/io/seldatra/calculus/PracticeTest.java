/*
 * Drives the calculus app's practice flows end to end under Robolectric. Each test launches real
 * activities and taps views through helpers that click and then force a layout. It follows each
 * started intent into the next activity and checks both the rendered rows and what is stored in
 * the seldatra_content.db database. Screens are reached along the user's path: practiceTab opens
 * the launcher's pager item, summary taps rows by name, and questions and builder press Start on
 * the summary. Time moves only when the paused main looper is idled, so the waits in a test set
 * the time stored per question, and the static premium state is cleared after every test.
 */
package io.seldatra.calculus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import app.assessment.AssessmentBuilderAdapter;
import app.assessment.UnitSummaryAdapter;
import app.model.Answer;
import app.model.Question;
import app.model.Unit;
import app.res.Navigator.Destination;
import billing.BillingClient;
import io.seldatra.android.activity.AssessmentBuilderActivity;
import io.seldatra.android.activity.AssessmentSummaryActivity;
import io.seldatra.android.activity.MainActivity;
import io.seldatra.android.activity.ViewPagerActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 5-8: the Practice tab, the assessment summary, the custom assessment builder and the questions. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.study") // QuestionFragment's clock then follows the looper's clock
public class PracticeTest {

    @After
    public void free() {
        // Resets the static purchase flag after each test, since
        // premiumUnlocksIntegralsInListAndBuilder sets it and a leftover purchase would unlock
        // Integrals and change the counts other tests expect (18 instead of 12 selected).
        BillingClient.setPurchasedForTest("premium", false);
    }

    // ---- Job tests, from the launcher ----

    @Test
    public void practiceListShowsUnitsDrillsDownAndOpensSummaryOrUpgrade() {
        MainActivity main = practiceTab();
        // Each entry is text_name|extra_info; the custom row has no results yet, and every top
        // unit holds 6 questions.
        assertEquals(Arrays.asList("Custom assessment|   (0)", "Limits|(6)", "Derivatives|(6)", "Integrals|(6)"), texts(main));
        // Caps come from the view attribute while the text keeps its case, which is why texts and
        // tap use mixed-case names.
        assertTrue(((TextView) rows(main).get(0).findViewById(R.id.text_name)).isAllCaps());

        tap(main, "Limits");
        // Tapping a collapsed unit replaces the list with that unit followed by its sub-units,
        // each holding 3 of its 6 questions.
        assertEquals(Arrays.asList("Limits|(6)", "Limit definition|   (3)", "Continuity|   (3)"), texts(main));
        tap(main, "Limit definition");
        // A leaf row opens the summary with that sub-unit, id 4 here, and args_boolean true; the
        // custom row sends false.
        Bundle args = args(next(main, AssessmentSummaryActivity.class));
        assertEquals(Destination.ACTIVITY_VIEW_ASSESSMENT_SUMMARY, args.getSerializable("args_destination"));
        assertEquals(4, ((Unit) args.getParcelable("args_asset_1")).id);
        assertTrue(args.getBoolean("args_boolean"));

        // Tapping the expanded unit again restores the four top rows.
        tap(main, "Limits");
        assertEquals(4, texts(main).size());
        tap(main, "Integrals");
        tap(main, "Antiderivatives");
        // A locked Integrals sub-unit starts no activity and shows the upgrade dialog instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.upgrade_title), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void summaryStartsPracticeAndCustomStartOpensBuilder() {
        AssessmentSummaryActivity summary = summary("Limits", "Limit definition");
        assertEquals("Limit definition", text(summary, R.id.text_name));
        assertEquals("   (3)", text(summary, R.id.extra_info));
        // Review stays disabled until an answer is stored for the unit.
        assertFalse(summary.findViewById(R.id.button_review).isEnabled());

        summary.findViewById(R.id.button_start).performClick();
        Bundle args = args(next(summary, ViewPagerActivity.class));
        assertEquals(Destination.ACTIVITY_VIEWPAGER_QUESTIONS, args.getSerializable("args_destination"));
        // Start sends the unit's three questions, ids 1 to 3, and first writes one blank
        // question_state row per question, with answer 0 and time 0.
        assertEquals(Arrays.asList(1L, 2L, 3L), sortedIds(args.getParcelableArrayList("args_assets")));
        assertEquals("3", sql("SELECT COUNT(*) FROM question_state WHERE unit_id=4 AND answer_id=0 AND time=0"));

        AssessmentSummaryActivity custom = summary("Custom assessment");
        assertFalse(args(custom.getIntent()).getBoolean("args_boolean"));
        custom.findViewById(R.id.button_start).performClick();
        // The custom row's Start opens the builder for a result instead of questions; the result
        // must come back with request code 50.
        assertEquals(50, shadowOf(custom).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void builderStartReturnsQuestionsThatTheSummaryLaunches() {
        AssessmentSummaryActivity custom = summary("Custom assessment");
        custom.findViewById(R.id.button_start).performClick();
        Intent builderIntent = shadowOf(custom).getNextStartedActivityForResult().intent;
        AssessmentBuilderActivity builder = open(AssessmentBuilderActivity.class, builderIntent);
        // A free user gets every unlocked question preselected: 12 of the 18, with Integrals
        // locked.
        assertEquals(Arrays.asList("All questions (12 of 18 selected) (0) +", "Limits (6) +", "Derivatives (6) +", "Integrals (6) lock"),
                builderRows(builder));

        // Start finishes the builder with RESULT_OK and an intent carrying the selected questions,
        // ids 1 to 12.
        builder.findViewById(R.id.button_start).performClick();
        assertTrue(builder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(builder).getResultCode());
        Intent data = shadowOf(builder).getResultIntent();
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12]", sortedIds(args(data).getParcelableArrayList("args_assets")).toString());

        // Delivering that result to the summary makes it start the questions itself and store 12
        // question_state rows under unit 0, the custom assessment.
        shadowOf(custom).receiveResult(builderIntent, Activity.RESULT_OK, data);
        Intent questions = next(custom, ViewPagerActivity.class);
        assertEquals(12, args(questions).getParcelableArrayList("args_assets").size());
        assertEquals("12", sql("SELECT COUNT(*) FROM question_state WHERE unit_id=0 AND answer_id=0"));

        ActivityController<ViewPagerActivity> run = Robolectric.buildActivity(ViewPagerActivity.class, questions).setup();
        // One correct answer with no waiting is enough for the custom row to read 100% and 0:00
        // after the pager is destroyed; the count stays at 12.
        answer(lay(run.get()), true);
        run.pause().stop().destroy();
        assertEquals("Custom assessment|100% - 0:00   (12)", texts(practiceTab()).get(0));
    }

    @Test
    public void answeringKeepsChoicesAndResultsShowInListsDashboardAndReview() {
        // The launcher is left expanded on Limits and stopped, so the later restart checks that a
        // resumed list refreshes its rows from stored results.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        tap(practiceTab(home), "Limits");
        home.pause().stop();
        ActivityController<ViewPagerActivity> run = questions("Limits", "Limit definition");
        ViewPagerActivity pager = run.get();
        assertEquals("Next", text(pager, R.id.navigation_text));
        // Twenty seconds pass on the first question before any answer, which is the 0:20 the lists
        // show later.
        wait(20);
        // Answering moves on to the next page; the third slot is filled only after checking that
        // the last page reads Done.
        long[] chosen = {answer(pager, true), answer(pager, false), 0};
        assertEquals("3 / 3", text(pager, R.id.text_index));
        assertEquals("Done", text(pager, R.id.navigation_text));
        // Answering on the last page finishes the pager.
        chosen[2] = answer(pager, true);
        assertTrue(pager.isFinishing());
        run.pause().stop().destroy();

        for (int i = 0; i < 3; i++) {
            // Answer ids run four per question, so (id + 3) / 4 gives the question: answers 5 to 8
            // belong to question 2.
            long question = (chosen[i] + 3) / 4;
            // question_state keeps the chosen answer and a non-negative time.
            assertEquals("1", sql("SELECT time>=0 FROM question_state WHERE unit_id=4 AND question_id=" + question
                    + " AND answer_id=" + chosen[i]));
            // In answer_state only the chosen answer has a nonzero state, 6 for the wrong pick at
            // i == 1 and 5 for the right ones; the other three stay 0 and sort last.
            assertEquals(chosen[i] + ":" + (i == 1 ? 6 : 5) + ",0,0,0", sql("SELECT CASE WHEN state<>0 THEN answer_id||':'||state"
                    + " ELSE state END FROM answer_state WHERE unit_id=4 AND (answer_id+3)/4=" + question + " ORDER BY state DESC"));
            // sort_order holds each of 1 to 4 once for every question's answers.
            assertEquals("1,2,3,4", sql("SELECT sort_order FROM answer_state WHERE unit_id=4 AND (answer_id+3)/4=" + question
                    + " ORDER BY sort_order"));
        }

        MainActivity dashboard = lay(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("18 / 3", text(dashboard, R.id.questions));
        home.restart().resume();
        // Two of three correct rounds to 67%, shown with the 20 seconds waited.
        assertEquals("Limit definition|67% - 0:20   (3)", texts(lay(home.get())).get(1));

        AssessmentSummaryActivity summary = summary("Limits", "Limit definition");
        assertEquals("67% - 0:20   (3)", text(summary, R.id.extra_info));
        // With answers stored, Review is enabled and opens the pager in review mode.
        assertTrue(summary.findViewById(R.id.button_review).isEnabled());
        summary.findViewById(R.id.button_review).performClick();
        Intent review = next(summary, ViewPagerActivity.class);
        assertEquals(Destination.ACTIVITY_VIEWPAGER_QUESTIONS_REVIEW, args(review).getSerializable("args_destination"));
        ViewPagerActivity reviewer = open(ViewPagerActivity.class, review);
        for (int i = 0; i < 3; i++) {
            View page = page(reviewer).getView();
            // Each review page is tinted by its outcome: the wrong second answer gives the
            // incorrect tint, the other two the correct tint.
            int tint = ContextCompat.getColor(reviewer, i == 1 ? R.color.incorrect_transparent : R.color.correct_transparent);
            assertEquals(tint, ((ColorDrawable) page.getBackground()).getColor());
            for (View row : answerRows(reviewer)) {
                // Answer rows are read-only in review and show an icon by each answer's own
                // correctness, not by what was chosen.
                assertFalse(row.hasOnClickListeners());
                int icon = ((Answer) row.getTag()).correct ? R.drawable.ic_correct : R.drawable.ic_incorrect;
                assertEquals(icon, shadowOf(row.findViewById(R.id.icon).getBackground()).getCreatedFromResId());
            }
            // The navigation text advances; on the third page it finishes the reviewer.
            tapView(reviewer, reviewer.findViewById(R.id.navigation_text));
        }
        assertTrue(reviewer.isFinishing());

        summary.findViewById(R.id.button_start).performClick();
        // Starting again clears the unit's answer_state rows and resets its three question_state
        // rows to answer 0 and time 0.
        assertEquals("0|3", sql("SELECT (SELECT COUNT(*) FROM answer_state WHERE unit_id=4), COUNT(*) FROM question_state"
                + " WHERE unit_id=4 AND answer_id=0 AND time=0"));
    }

    // ---- Rule tests ----

    @Test
    public void builderSelectsUnitsAndSubUnitsAllOrNoneAndLimitsQuestions() {
        AssessmentBuilderActivity builder = builder();
        // right_overlay expands or collapses a unit's sub-units, while card_view toggles its
        // selection.
        tapView(builder, row(builder, "Limits").findViewById(R.id.right_overlay));
        tapView(builder, row(builder, "Limits").findViewById(R.id.card_view));
        // Deselecting Limits clears its sub-units too, and the top row loses its check as soon as
        // any unlocked unit is unselected.
        assertEquals(Arrays.asList("All questions (6 of 18 selected) (0) -", "Limits (6) -", "Limit definition (3) -",
                "Continuity (3) -", "Derivatives (6) +", "Integrals (6) lock"), builderRows(builder));
        tapView(builder, row(builder, "Limit definition").findViewById(R.id.card_view));
        // Selecting one sub-unit adds its 3 questions but leaves the parent unchecked until all
        // its sub-units are selected.
        assertEquals(Arrays.asList("All questions (9 of 18 selected) (0) -", "Limits (6) -", "Limit definition (3) +"),
                builderRows(builder).subList(0, 3));
        tapView(builder, row(builder, "Continuity").findViewById(R.id.card_view));
        tapView(builder, row(builder, "Integrals").findViewById(R.id.card_view));
        // Tapping the locked Integrals adds nothing, so Continuity alone brings the count from 9
        // back to 12 and checks Limits and the top row again.
        assertEquals(Arrays.asList("All questions (12 of 18 selected) (0) +", "Limits (6) +"), builderRows(builder).subList(0, 2));
        tapView(builder, row(builder, "Limits").findViewById(R.id.right_overlay));
        // Collapsing Limits hides its two sub-unit rows.
        assertEquals(4, builderRows(builder).size());

        View start = builder.findViewById(R.id.button_start);
        // The top row toggles every unlocked unit at once; with none selected Start is disabled.
        tapView(builder, rows(builder).get(0).findViewById(R.id.card_view));
        assertEquals(Arrays.asList("All questions (0 of 18 selected) (0) -", "Limits (6) -", "Derivatives (6) -", "Integrals (6) lock"),
                builderRows(builder));
        assertFalse(start.isEnabled());
        tapView(builder, rows(builder).get(0).findViewById(R.id.card_view));
        // Selecting all again restores the 12 unlocked questions, never the locked six.
        assertEquals("All questions (12 of 18 selected) (0) +", builderRows(builder).get(0));
        assertTrue(start.isEnabled());

        SeekBar seekBar = builder.findViewById(R.id.seek_bar);
        // The seek bar sets how many questions are returned; 0 disables Start.
        seekBar.setProgress(0);
        assertFalse(start.isEnabled());
        seekBar.setProgress(5);
        assertEquals("5", text(builder, R.id.text_number));
        assertTrue(start.isEnabled());
        start.performClick();
        // With the count at 5, only five of the 12 selected questions come back.
        assertEquals(5, args(shadowOf(builder).getResultIntent()).getParcelableArrayList("args_assets").size());
    }

    @Test
    public void premiumUnlocksIntegralsInListAndBuilder() {
        // The purchase is set before the launcher is built; free clears it afterwards.
        BillingClient.setPurchasedForTest("premium", true);
        MainActivity main = practiceTab();
        tap(main, "Integrals");
        tap(main, "Antiderivatives");
        // With premium the Integrals sub-unit opens its summary (unit 8) instead of the upgrade
        // dialog.
        assertEquals(8, ((Unit) args(next(main, AssessmentSummaryActivity.class)).getParcelable("args_asset_1")).id);
        // The builder then preselects all 18 questions and shows no lock.
        assertEquals(Arrays.asList("All questions (18 of 18 selected) (0) +", "Limits (6) +", "Derivatives (6) +", "Integrals (6) +"),
                builderRows(builder()));
    }

    @Test
    public void timeAddsUpOverVisibleSpansOnce() {
        ActivityController<ViewPagerActivity> run = questions("Limits", "Limit definition");
        ViewPagerActivity pager = run.get();
        // Each page's question comes from its args_asset_1 argument.
        long first = ((Question) page(pager).getArguments().getParcelable("args_asset_1")).id;
        wait(3);
        tapView(pager, pager.findViewById(R.id.navigation_text));
        long second = ((Question) page(pager).getArguments().getParcelable("args_asset_1")).id;
        wait(5);
        ((ViewPager) pager.findViewById(R.id.view_pager)).setCurrentItem(0);
        // Laying out after the page change lets the pager make the first page current before time
        // runs again.
        lay(pager);
        wait(2);
        run.pause();
        // The first question was visible 3 s, the second 5 s, then the first again 2 s, so pausing
        // stores 3 + 2 = 5 s for the first and 5 s for the second.
        assertTime(5000, first);
        assertTime(5000, second);
        run.resume();
        wait(1);
        run.pause().stop().destroy();
        // Only the span after resume is added: the first gains 1 s to 6000 ms and the second stays
        // at 5000 ms, so a pause never counts a span twice.
        assertTime(6000, first);
        assertTime(5000, second);
    }

    @Test
    public void reopenedQuestionShowsTheKeptChoiceInTheStoredOrder() {
        ActivityController<ViewPagerActivity> run = questions("Derivatives", "Differentiation rules");
        long chosen = answer(run.get(), false);
        run.pause().stop().destroy();

        // Reopening with the same intent rebuilds the questions from stored state.
        ViewPagerActivity again = open(ViewPagerActivity.class, run.getIntent());
        List<View> rows = answerRows(again);
        // Reads the stored answer order for the chosen answer's question, using the
        // four-answers-per-question id mapping.
        String order = sql("SELECT answer_id FROM answer_state WHERE unit_id=6 AND (answer_id+3)/4=" + (chosen + 3) / 4
                + " ORDER BY sort_order");
        StringBuilder shown = new StringBuilder();
        for (View row : rows) {
            Answer answer = (Answer) row.getTag();
            shown.append(shown.length() > 0 ? "," : "").append(answer.id);
            // Only the kept answer's icon is selected.
            assertEquals(answer.id == chosen, row.findViewById(R.id.icon).isSelected());
        }
        // Rows appear in stored sort_order, not in id order.
        assertEquals(order, shown.toString());
    }

    // ---- Helpers ----

    private static void idle() {
        // Runs every task already due on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void wait(int seconds) {
        // Moves the looper's clock forward and runs the tasks due in that span; question timing
        // reads this clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static <T extends Activity> T lay(T activity) {
        // Idles, measures and lays out the decor at a fixed 1080 by 1920, then idles again to run
        // what layout posts, so RecyclerView rows are bound for rows() to find.
        idle();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        idle();
        return activity;
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start, resume and visible before the layout.
        return lay(Robolectric.buildActivity(cls, intent).setup().get());
    }

    private static MainActivity practiceTab() {
        return practiceTab(Robolectric.buildActivity(MainActivity.class).setup());
    }

    private static MainActivity practiceTab(ActivityController<MainActivity> launcher) {
        MainActivity main = launcher.get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
        return lay(main);
    }

    private static AssessmentSummaryActivity summary(String... path) {
        MainActivity main = practiceTab();
        // Each name is tapped in turn on the launcher; the last tap must open a summary, which is
        // then built from that intent.
        for (String name : path) {
            tap(main, name);
        }
        return open(AssessmentSummaryActivity.class, next(main, AssessmentSummaryActivity.class));
    }

    private static ActivityController<ViewPagerActivity> questions(String... path) {
        AssessmentSummaryActivity summary = summary(path);
        summary.findViewById(R.id.button_start).performClick();
        // The controller is returned so a test can pause, stop and destroy the pager and have its
        // state written.
        ActivityController<ViewPagerActivity> run =
                Robolectric.buildActivity(ViewPagerActivity.class, next(summary, ViewPagerActivity.class)).setup();
        lay(run.get());
        return run;
    }

    private static AssessmentBuilderActivity builder() {
        AssessmentSummaryActivity custom = summary("Custom assessment");
        custom.findViewById(R.id.button_start).performClick();
        // The builder is built from the intent the custom summary started for a result.
        return open(AssessmentBuilderActivity.class, shadowOf(custom).getNextStartedActivityForResult().intent);
    }

    private static Intent next(Activity activity, Class<?> expected) {
        // Takes the next intent the activity started, in start order, and fails unless it targets
        // the expected class.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Bundle args(Intent intent) {
        // The app passes its arguments as a Bundle nested under args_intent_extra.
        return intent.getBundleExtra("args_intent_extra");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tapView(Activity activity, View view) {
        // performClick returns false when no listener is set, so tapping an inert view fails the
        // test.
        assertTrue(view.performClick());
        lay(activity);
    }

    /** Taps the card of the shown row with that name. */
    private static void tap(Activity activity, String name) {
        tapView(activity, row(activity, name).findViewById(R.id.card_view));
    }

    private static View row(Activity activity, String name) {
        // Only rows currently bound are searched; the error lists the rows shown.
        for (View row : rows(activity)) {
            if (name.equals(((TextView) row.findViewById(R.id.text_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("No row " + name + " in " + texts(activity));
    }

    /** The unit rows of the shown list (practice list or builder), in adapter order. */
    private static List<View> rows(Activity activity) {
        RecyclerView list = find(activity.getWindow().getDecorView());
        // Children are placed by adapter position, since the RecyclerView's child order need not
        // match it; children with no adapter position (-1) or no text_name are skipped.
        View[] rows = new View[list.getAdapter().getItemCount()];
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            int position = list.getChildAdapterPosition(child);
            if (position >= 0 && child.findViewById(R.id.text_name) != null) {
                rows[position] = child;
            }
        }
        // Positions with no bound child stay null and are dropped, so only laid-out rows return.
        List<View> shown = new ArrayList<>();
        for (View row : rows) {
            if (row != null) {
                shown.add(row);
            }
        }
        return shown;
    }

    private static RecyclerView find(View view) {
        // Depth-first, the first shown RecyclerView with either unit adapter wins, which skips
        // lists on hidden pages.
        if (view instanceof RecyclerView && view.isShown()) {
            RecyclerView.Adapter<?> adapter = ((RecyclerView) view).getAdapter();
            if (adapter instanceof UnitSummaryAdapter || adapter instanceof AssessmentBuilderAdapter) {
                return (RecyclerView) view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when nothing matches; rows then fails on the null list.
        return null;
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(activity)) {
            texts.add(((TextView) row.findViewById(R.id.text_name)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.extra_info)).getText());
        }
        return texts;
    }

    /** Builder rows as "name (count) +", "-" or "lock". */
    private static List<String> builderRows(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(activity)) {
            CheckBox box = row.findViewById(R.id.check_box);
            texts.add(((TextView) row.findViewById(R.id.text_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.extra_info)).getText() + " "
                    + (box.getVisibility() != View.VISIBLE ? "lock" : box.isChecked() ? "+" : "-"));
        }
        return texts;
    }

    /** The question page shown: the one whose menu is visible. */
    private static Fragment page(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Fragments without a view yet are skipped.
            if (fragment.isMenuVisible() && fragment.getView() != null) {
                return fragment;
            }
        }
        throw new AssertionError("no page shown");
    }

    private static List<View> answerRows(FragmentActivity activity) {
        // Answer rows are the direct children of answer_container, each tagged with its Answer.
        ViewGroup container = page(activity).getView().findViewById(R.id.answer_container);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            rows.add(container.getChildAt(i));
        }
        return rows;
    }

    /** Taps a right or a wrong answer of the shown question; gives its id. */
    private static long answer(FragmentActivity activity, boolean correct) {
        for (View row : answerRows(activity)) {
            Answer answer = (Answer) row.getTag();
            // The first answer matching the wanted correctness is tapped.
            if (answer.correct == correct) {
                tapView(activity, row);
                return answer.id;
            }
        }
        // Fails when the question has no answer of that kind.
        throw new AssertionError();
    }

    private static List<Long> sortedIds(List<? extends app.model.ContentItem> items) {
        List<Long> ids = new ArrayList<>();
        for (app.model.ContentItem item : items) {
            ids.add(item.id);
        }
        // Sorting makes the comparison ignore the order in which the app sends items.
        ids.sort(null);
        return ids;
    }

    /** What the content database holds: rows joined by ",", columns by "|". */
    private static String sql(String query) {
        // Opens the app's database file read-only on every call, so each query sees what the app
        // has written so far.
        String path = RuntimeEnvironment.getApplication().getDatabasePath("seldatra_content.db").getPath();
        StringBuilder text = new StringBuilder();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(query, null)) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Two rows of two columns give a|b,c|d; a NULL column prints as null.
                    text.append(i > 0 ? "|" : text.length() > 0 ? "," : "").append(cursor.getString(i));
                }
            }
        }
        return text.toString();
    }

    /** The stored time, give or take the frames the menu waits for; a span added twice is seconds off. */
    private static void assertTime(long expected, long questionId) {
        // Unit 4 has one question_state row per question.
        long time = Long.parseLong(sql("SELECT time FROM question_state WHERE unit_id=4 AND question_id=" + questionId));
        // Passes within 200 ms either way.
        assertTrue(expected + " ~ " + time, Math.abs(time - expected) < 200);
    }
}
