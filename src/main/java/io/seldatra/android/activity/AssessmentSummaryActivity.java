/*
 * Shows the score of one practice run and offers Start and Review. The launch bundle decides the
 * mode through flag and supplies the unit. onResume reloads the questions and recomputes the score
 * line each time, so returning from a run shows fresh numbers. Start either relaunches the unit
 * through AssessmentLauncher or opens the builder. Review passes the most recently loaded
 * questions to the review pager.
 */
package io.seldatra.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;

import app.model.Question;
import app.model.Unit;
import app.res.AppLog;
import app.res.AppStore;
import app.res.Formats;
import app.res.Navigator;
import app.study.AssessmentLauncher;
import app.study.QuestionFragment;
import io.seldatra.calculus.R;

/**
 * The results of one practice: a unit's own (flag true) or the custom assessment (flag false,
 * unit id 0). Start runs it again, Review pages through the answers given.
 */
public class AssessmentSummaryActivity
    extends BaseActivity
{

  private Unit unit;
  /**
   * Replaced on every updateResults call; Review sends whatever list this field holds at that
   * moment.
   */
  private ArrayList<Question> questions = new ArrayList<>();

  private TextView nameText;
  private TextView extraInfoText;
  private Button startButton;
  private Button reviewButton;

  @Override public int getLayoutId ()
  {
    return R.layout.activity_assessment_summary;
  }

  @Override protected void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    AppLog.trace();

    ActionBar ab = getSupportActionBar();
    if (ab != null)
    {
      ab.setDisplayHomeAsUpEnabled(true);
    }

    // asset1 comes from the launch bundle. The unit is dereferenced right away, so it must not be
    // null.
    unit = (Unit) asset1;

    nameText = findViewById(R.id.text_name);
    nameText.setText(Formats.formatName(unit.name));
    extraInfoText = findViewById(R.id.extra_info);

    startButton = findViewById(R.id.button_start);
    startButton.setOnClickListener(this);
    reviewButton = findViewById(R.id.button_review);
    reviewButton.setOnClickListener(this);
  }

  @Override protected void onResume ()
  {
    super.onResume();
    AppLog.trace();
    updateResults();
  }

  /**
   * Same line as the practice list: only states 5 (correct) and 6 (wrong) count, e.g. 3 correct
   * and 1 wrong of 5 give "75% - 1:05   (5)".
   */
  private void updateResults ()
  {
    // A true flag reads the unit's questions; a false flag reads the custom assessment's
    // questions.
    questions = flag
        ? AppStore.getQuestions(context, unit.id)
        : AppStore.getAssessmentQuestions(context);

    int correctCount = 0;
    int wrongCount = 0;
    long totalTime = 0;
    for (Question question : questions)
    {
      if (question.answer_state_state == QuestionFragment.CORRECT)
      {
        correctCount++;
      }
      else if (question.answer_state_state == QuestionFragment.WRONG)
      {
        wrongCount++;
      }
      else
      {
        // Questions with neither result are skipped before their time is added, so time on
        // unanswered questions never counts.
        continue;
      }
      totalTime += question.state_time;
    }

    int answered = correctCount + wrongCount;
    String info = "";
    if (answered > 0)
    {
      // Another case: 2 correct of 3 answered gives 100/3 * 2 = 66.67, which rounds to 67.
      float percent = (100f / answered) * correctCount;
      info = Math.round(percent) + "% - " + Formats.formatTime(totalTime);
    }
    // The bracketed count covers all questions, answered or not. With none answered, the line is
    // just "   (n)".
    extraInfoText.setText(info + "   (" + questions.size() + ")");

    // Review stays disabled until at least one question has a result.
    reviewButton.setEnabled(answered > 0);
  }

  @Override public void onClick (View v)
  {
    AppLog.trace();
    switch (v.getId())
    {
      case R.id.button_start:
        if (flag)
        {
          // Reloads the unit's questions instead of reusing the field, and restarts at index 0
          // with flag true.
          AssessmentLauncher.launchAssessment(context,
                                              AppStore.getQuestions(context, unit.id),
                                              unit,
                                              true,
                                              0,
                                              title);
        }
        else
        {
          // The builder returns with result 50, which BaseActivity.onActivityResult launches.
          Navigator.navigate(context,
                             Navigator.Destination.ACTIVITY_CUSTOM_ASSESSMENT,
                             null,
                             null,
                             null,
                             false,
                             0,
                             getString(R.string.custom_assessment));
        }
        break;
      case R.id.button_review:
        // Passes the unit, the list and the current flag through unchanged, starting at the first
        // question.
        Navigator.navigate(context,
                           Navigator.Destination.ACTIVITY_VIEWPAGER_QUESTIONS_REVIEW,
                           unit,
                           questions,
                           null,
                           flag,
                           0,
                           title);
        break;
      default:
        // Clicks on any other view fall back to BaseActivity's handler.
        super.onClick(v);
    }
  }
}
