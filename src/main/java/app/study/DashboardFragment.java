/*
 * Builds a dashboard of study and practice progress. onCreate reads unit, lesson, question and
 * assessment totals from AppStore once, and onCreateView inflates the layout, looks up the views
 * and hides sections that have no content. onResume runs on every return to the screen and
 * refreshes times, counts and both pie charts through bindProgressChart and bindCorrectChart. It
 * also compares the completion percentages with a remote-config threshold to decide whether to
 * call showRateDialog, and publishes the figures as analytics user properties. onResume reads
 * fields set in onCreate and onCreateView, so it depends on both having run.
 */
package app.study;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import app.chart.PieSlice;
import app.model.Setting;
import app.res.AppLog;
import app.res.AppStore;
import app.res.Formats;
import app.res.Navigator;
import app.res.Premium;

import io.seldatra.android.ui.PieChart;
import io.seldatra.calculus.R;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class DashboardFragment extends BaseFragment {

    /**
     * Preference keys: the first turns the rate prompt off for good, the second holds when it was
     * last shown, in epoch milliseconds.
     */
    private static final String KEY_SHOW_RATE_DIALOG = "key_show_rate_dialog";
    private static final String KEY_SHOW_RATE_DIALOG_LAST_REQUESTED_AT = "key_show_rate_dialog_last_requested_at";

    private View upgradeHolder;
    private CardView upgradeCard;
    private TextView upgradeText;

    private View studyHolder;
    /**
     * Unit and lesson totals are read once in onCreate and are not refreshed on resume.
     */
    private int unitCount;
    private int lessonCount;
    private TextView unitsText;
    private TextView lessonsText;

    /**
     * Both arrays are reloaded from AppStore in onResume, and only indices 0 and 1 are used, shown
     * as "first / second" formatted times.
     */
    private long[] studyTimes;
    private long[] quizTimes;
    private TextView timeText;
    private TextView quizTimeText;

    private View practiceHolder;
    private PieChart practiceChart;
    private PieChart studyChart;

    private View flashcardsHolder;
    private View glossariesHolder;
    private TextView flashcardsText;
    private TextView glossariesText;

    /**
     * levelCount defaults to 2 and decides how assessmentCount is found; completedAssessments is
     * refreshed on each resume.
     */
    private int levelCount;
    private int questionCount;
    private int assessmentCount;
    private int completedAssessments;

    private TextView studyScore;
    private TextView practiceScore;
    private TextView assessmentsText;
    private TextView questionsText;

    public static DashboardFragment newInstance() {
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the rate prompt at most twice. For example, a first show on day 0 stores that time, a
     * call on day 5 returns because day 7 is still ahead, and a call on day 8 shows it again and
     * then clears the flag. Either dialog button also clears the flag at once.
     */
    private void showRateDialog() {
        AppLog.trace();
        boolean showRateDialog = preferences.getBoolean(KEY_SHOW_RATE_DIALOG, true);
        if (!showRateDialog) {
            return;
        }

        AppLog.trace();
        long now = System.currentTimeMillis();
        long lastRequestedAt = preferences.getLong(KEY_SHOW_RATE_DIALOG_LAST_REQUESTED_AT, 0);

        // 0 is the default read above and means the prompt was never shown, so the seven-day wait
        // applies only from the second attempt on.
        if (lastRequestedAt != 0) {
            long nextRequestAt = lastRequestedAt + TimeUnit.DAYS.toMillis(7);
            // The comparison is >=, so a call exactly seven days later still returns.
            if (nextRequestAt >= now) {
                return;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.feedback_title)
                .setMessage(R.string.feedback_message);
        builder.setPositiveButton(R.string.feedback_rate_it, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                AppLog.trace();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("market://details?id=com.example.calculus"));
                // resolveActivity returns null when no installed app handles the intent, and
                // startActivity would then throw ActivityNotFoundException; the flag below is
                // cleared either way.
                if (browserIntent.resolveActivity(activity.getPackageManager()) != null) {
                    startActivity(browserIntent);
                }

                preferences.edit().putBoolean(KEY_SHOW_RATE_DIALOG, false).apply();
                analytics.logEvent(getString(R.string.analytics_event_view_rate_dialog_rate), Bundle.EMPTY);
            }
        });
        builder.setNegativeButton(R.string.feedback_send_feedback, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppLog.trace();
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // A mailto: URI with ACTION_SENDTO limits the handlers to email apps, and the
                // recipient and subject travel as extras.
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@app.example" });
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject));
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    startActivity(intent);
                }

                preferences.edit().putBoolean(KEY_SHOW_RATE_DIALOG, false).apply();
                analytics.logEvent(getString(R.string.analytics_event_view_rate_dialog_feedback), Bundle.EMPTY);
            }
        });
        // show() returns at once, so the timestamp below is stored whether or not the user
        // answers, and a plain dismissal also starts the seven-day wait.
        builder.create().show();

        analytics.logEvent(getString(R.string.analytics_event_view_rate_dialog), Bundle.EMPTY);

        preferences.edit().putLong(KEY_SHOW_RATE_DIALOG_LAST_REQUESTED_AT, now).apply();

        // lastRequestedAt still holds the value read before this showing, so a nonzero value means
        // this was the second showing.
        if (lastRequestedAt != 0) {
            preferences.edit().putBoolean(KEY_SHOW_RATE_DIALOG, false).apply();
        }
    }

    /**
     * Draws a green slice for the share of correct answers and a red one for the rest, and writes
     * the rounded correct percentage into centerText. For correct 3 and wrong 1, percent =
     * (100/4)*3 = 75, giving slices of 75 and 25 and the label "75". With no answers, a single
     * grey 100 slice is drawn and the label reads 0, which also avoids dividing by zero.
     */
    private void bindCorrectChart(PieChart pieChart, TextView centerText, int correct, int wrong) {
        AppLog.debug("correct: %d, incorrect: %d", correct, wrong);
        ArrayList<PieSlice> pieData = new ArrayList<>();

        float percent;

        if ((correct + wrong) > 0) {
            percent = (100f / (wrong + correct)) * correct;

            PieSlice slice = new PieSlice();
            slice.setPercentage(percent);
            slice.setColor(ContextCompat.getColor(activity, R.color.button_green_enabled));
            pieData.add(slice);

            slice = new PieSlice();
            slice.setPercentage(100 - percent);
            slice.setColor(ContextCompat.getColor(activity, R.color.button_red_enabled));
            pieData.add(slice);
        } else {
            PieSlice slice = new PieSlice();
            slice.setPercentage(100);
            slice.setColor(ContextCompat.getColor(activity, R.color.grey));
            pieData.add(slice);

            percent = 0;
        }

        centerText.setText(String.valueOf(Math.round(percent)));

        // These ring settings are repeated in bindProgressChart, so a change here belongs in both
        // places to keep the two charts alike.
        pieChart.setWidthScaleRadius(0.9);
        pieChart.setRadiusScaleTransparent(0.78);
        pieChart.setRadiusScaleInside(0.72);
        pieChart.setCenterTextSize(0);
        pieChart.setPercentTextSize(0);
        pieChart.setAnimatedFlag(true);
        pieChart.setAnimatorDuration(400);
        pieChart.setStartAngle(270);
        pieChart.setPieData(pieData);
    }

    /**
     * percent is used on a 0 to 100 scale: a blue slice of that size plus a grey remainder, so 40
     * gives 40 blue, 60 grey and the label "40". At 0 or below, a single full grey slice is drawn.
     */
    private void bindProgressChart(PieChart pieChart, TextView centerText, float percent) {
        AppLog.debug("progress: %s", percent);
        ArrayList<PieSlice> pieData = new ArrayList<>();

        PieSlice slice;

        if (percent > 0) {
            slice = new PieSlice();
            slice.setPercentage(percent);
            slice.setColor(ContextCompat.getColor(activity, R.color.button_blue_enabled));
            pieData.add(slice);
            slice = new PieSlice();
            slice.setPercentage(100 - percent);
        } else {
            slice = new PieSlice();
            slice.setPercentage(100);
        }
        // Colors whichever slice the branch above left in slice: the remainder, or the lone full
        // slice.
        slice.setColor(ContextCompat.getColor(activity, R.color.grey));
        pieData.add(slice);

        centerText.setText(String.valueOf(Math.round(percent)));

        pieChart.setWidthScaleRadius(0.9);
        pieChart.setRadiusScaleTransparent(0.78);
        pieChart.setRadiusScaleInside(0.72);
        pieChart.setCenterTextSize(0);
        pieChart.setPercentTextSize(0);
        pieChart.setAnimatedFlag(true);
        pieChart.setAnimatorDuration(400);
        pieChart.setStartAngle(270);
        pieChart.setPieData(pieData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.trace();

        // 2 is used when no unit_levels setting exists; otherwise the setting text is parsed, and
        // non-numeric content makes Integer.parseInt throw NumberFormatException.
        levelCount = 2;
        Setting setting = AppStore.getSetting(activity, "unit_levels");
        if (setting != null) {
            levelCount = Integer.parseInt(setting.content);
        }
        AppLog.debug("levels: %d", levelCount);

        unitCount = AppStore.getUnitCount(activity);
        lessonCount = AppStore.getLessonCount(activity);

        questionCount = AppStore.getQuestionCount(activity);
        // With 2 levels, the assessment total is taken as one per unit; any other level count asks
        // AppStore for it.
        assessmentCount = 2 == levelCount ? unitCount : AppStore.getAssessmentCount(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.trace();

        rootView = inflater.inflate(R.layout.fragment_tab_dashboard, container, false);

        upgradeHolder = rootView.findViewById(R.id.upgrade_holder);
        upgradeCard = upgradeHolder.findViewById(R.id.upgrade_card);
        // The fragment itself is the click listener, and onClick routes upgrade_card clicks to the
        // upgrade screen.
        upgradeCard.setOnClickListener(this);
        upgradeText = upgradeHolder.findViewById(R.id.upgrade_text);
        upgradeCard.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.button_green_enabled));
        upgradeText.setText(activity.getString(R.string.upgrade_now));

        // Study
        studyHolder = rootView.findViewById(R.id.study_holder);
        // Empty sections are hidden only here. onResume refreshes the flashcard and glossary counts
        // but never shows a hidden holder again.
        studyHolder.setVisibility(AppStore.getLessonCount(activity) > 0 ? View.VISIBLE : View.GONE);
        flashcardsText = rootView.findViewById(R.id.flashcards);
        glossariesText = rootView.findViewById(R.id.glossaries);
        flashcardsHolder = rootView.findViewById(R.id.flashcards_holder);
        if (AppStore.countFlashcards(activity, FlashcardsFragment.SavedFilter.EVERYTHING) == 0) {
            flashcardsHolder.setVisibility(View.GONE);
        }
        glossariesHolder = rootView.findViewById(R.id.glossaries_holder);
        if (AppStore.getGlossaryCount(activity) == 0) {
            glossariesHolder.setVisibility(View.GONE);
        }
        studyChart = rootView.findViewById(R.id.chart_progress_study);
        studyScore = rootView.findViewById(R.id.score_study);
        unitsText = rootView.findViewById(R.id.units);
        // Unit and lesson totals come from onCreate, so they are set once here rather than in
        // onResume.
        unitsText.setText(String.valueOf(unitCount));
        lessonsText = rootView.findViewById(R.id.lessons);
        lessonsText.setText(String.valueOf(lessonCount));
        timeText = rootView.findViewById(R.id.time);

        // Practice
        practiceHolder = rootView.findViewById(R.id.practice_holder);
        practiceHolder.setVisibility(AppStore.getQuestionCount(activity) > 0 ? View.VISIBLE : View.GONE);
        practiceChart = rootView.findViewById(R.id.chart_progress_practice);
        practiceScore = rootView.findViewById(R.id.score_practice);
        assessmentsText = rootView.findViewById(R.id.assessments);
        questionsText = rootView.findViewById(R.id.questions);
        quizTimeText = rootView.findViewById(R.id.quiz_time);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppLog.trace();

        // Premium state is checked on every resume, so the card is hidden as soon as isPremium
        // reports true on a later return.
        upgradeHolder.setVisibility(Premium.getInstance().isPremium(activity) ? View.GONE : View.VISIBLE);

        // Each array needs at least two elements, or the index 1 reads below throw
        // ArrayIndexOutOfBoundsException.
        quizTimes = AppStore.getQuizTimes(activity);
        studyTimes = AppStore.getStudyTimes(activity);
        timeText.setText(
                Formats.formatTime(studyTimes[0])
                        + " / " + Formats.formatTime(studyTimes[1])
        );
        quizTimeText.setText(
                Formats.formatTime(quizTimes[0])
                        + " / " + Formats.formatTime(quizTimes[1])
        );

        flashcardsText.setText(
                String.valueOf(
                        AppStore.countFlashcards(activity, FlashcardsFragment.SavedFilter.EVERYTHING)
                )
        );

        glossariesText.setText(
                String.valueOf(
                        AppStore.getGlossaryCount(activity)
                )
        );

        // The result feeds both the study ring and the rate threshold check below, so it is
        // treated as a 0 to 100 value.
        float studyPercent = AppStore.getProgress(activity, 0);
        bindProgressChart(studyChart, studyScore, studyPercent);
        int correct = AppStore.getCorrectCount(activity);
        int wrong = AppStore.getIncorrectCount(activity);
        bindCorrectChart(practiceChart, practiceScore, correct, wrong);

        completedAssessments = AppStore.getCompletedAssessmentCount(activity, levelCount);
        // Shown as total / completed; the questions line below follows the same order, total /
        // answered.
        assessmentsText.setText(String.valueOf(assessmentCount) + " / " + String.valueOf(completedAssessments));
        questionsText.setText(String.valueOf(questionCount) + " / " + String.valueOf(correct + wrong));

        // The float casts stop this from being integer division. For example, 12 answered of 48
        // gives 25, and a questionCount of 0 yields 0 instead of dividing by zero.
        float practicePercent = questionCount > 0 ? (float) (wrong + correct) / (float) questionCount * 100f : 0f;

        String target = getString(R.string.remote_config_show_rate_dialog);
        // The threshold is read from remote config under the key named by this string resource.
        float targetPercent = (float) remoteConfig.getDouble(target);

        AppLog.debug("target: %s, unitCompletion: %s, questionCompletion: %s",
                targetPercent, studyPercent, practicePercent);

        // Checked on every resume and passes when either percentage is strictly above the
        // threshold. showRateDialog still applies its own flag and seven-day gate, so passing here
        // does not by itself show the dialog.
        if ((studyPercent > targetPercent) || (practicePercent > targetPercent)) {
            showRateDialog();
        }

        float assessmentCompletion = assessmentCount > 0
                ? (float) completedAssessments / (float) assessmentCount * 100f : 0f;

        // Same formula as bindCorrectChart: 3 correct and 1 wrong give 75, and no answers give 0.
        float overallScore = (wrong + correct) > 0 ? (100f / (wrong + correct)) * correct : 0f;

        analytics.setUserProperty(getString(R.string.analytics_user_property_study_completed), String.valueOf(studyPercent));
        analytics.setUserProperty(getString(R.string.analytics_user_property_assessments_completed), String.valueOf(assessmentCompletion));
        analytics.setUserProperty(getString(R.string.analytics_user_property_questions_completed), String.valueOf(practicePercent));
        analytics.setUserProperty(getString(R.string.analytics_user_property_overall_score), String.valueOf(overallScore));
        analytics.setUserProperty(getString(R.string.analytics_user_property_premium), String.valueOf(Premium.getInstance().isPremium(activity)));
        // Reports "subs" when the remote-config flag is true and "inapp" otherwise.
        analytics.setUserProperty(getString(R.string.analytics_user_property_purchase_type),
                remoteConfig.getBoolean(activity.getString(R.string.remote_config_purchase_type_subs))
                        ? "subs"
                        : "inapp");
    }

    @Override
    public void onClick(View view) {
        AppLog.trace();
        switch (view.getId()) {
            case R.id.upgrade_card:
                Navigator.showUpgrade(activity);
                break;
            // Any view other than upgrade_card is passed to BaseFragment.onClick.
            default:
                super.onClick(view);
        }
    }

}
