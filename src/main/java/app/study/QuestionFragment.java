/*
 * Shows one quiz question with its answers and records the chosen answer and the time spent.
 * onCreate loads the question, its unit, the stored QuestionState and the answers. onCreateView
 * builds one row per answer, either as selectable radio rows or, on the review destination, as
 * read-only rows marked correct or incorrect. A click goes through onClick to selectAnswer, which
 * highlights the row and tells the QuizNavigator host to advance. onPause calls saveAnswerState to
 * write the results back to AppStore, and onResume reloads the stored state and elapsed time.
 */
package app.study;

import static app.res.Navigator.Destination.FRAGMENT_QUESTION_REVIEW;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.model.Answer;
import app.model.Question;
import app.model.Unit;
import app.res.AppLog;
import app.res.AppStore;
import app.res.Navigator;
import app.res.QuizNavigator;
import app.state.AnswerState;
import app.state.QuestionState;

import io.seldatra.android.ui.CustomFrameLayout;
import io.seldatra.android.ui.CustomWebView;
import io.seldatra.calculus.R;

import java.util.ArrayList;

public class QuestionFragment extends BaseFragment {
    private static final String ARGS_DESTINATION = "args_destination";
    private static final String ARGS_INDEX = "args_index";

    /**
     * Stored per-answer state values. Every answer other than the chosen one is saved with 0, and
     * onCreateView treats 0 as no result.
     */
    public static final int CORRECT = 5;
    public static final int WRONG = 6;

    /**
     * The host activity, cast in onCreate; a host that is not a QuizNavigator throws
     * ClassCastException there.
     */
    private QuizNavigator navigator;
    /**
     * startTime marks the start of the current timing span, and elapsedTime is the running total,
     * seeded from storage in onResume and saved in saveAnswerState.
     */
    private long startTime;
    private long elapsedTime;
    private Question question;
    private QuestionState questionState;
    private ArrayList<Answer> answers;
    private Unit unit;

    private CustomWebView webView;
    private LinearLayout answerContainer;

    /**
     * Adds the time since startTime to elapsedTime, so each call must come after a resumeTimer
     * call for its span to be counted once.
     */
    private void pauseTimer() {
        AppLog.trace();
        elapsedTime += System.currentTimeMillis() - startTime;
    }

    /**
     * onCreate casts firstAsset to Question and secondAsset to Unit, so the question must stay under the
     * first asset key and the unit under the second.
     */
    public static QuestionFragment newInstance(Question question, Unit unit, Navigator.Destination destination, int index) {
        QuestionFragment fragment = new QuestionFragment();
        Bundle args = new Bundle();
        args.putParcelable("args_asset_1", question);
        args.putParcelable("args_asset_2", unit);
        args.putSerializable(ARGS_DESTINATION, destination);
        args.putInt(ARGS_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    private void resumeTimer() {
        AppLog.trace();
        startTime = System.currentTimeMillis();
    }

    /**
     * Relies on answerContainer children being in the same order as answers, which onCreateView ensures by
     * adding one frame per answer in list order. An answer missing from the list gives index -1,
     * and then every row is cleared.
     */
    private void selectAnswer(View view, boolean autoNext) {
        AppLog.debug("mIndex: %d", index);
        Answer answer = (Answer) view.getTag();
        AppLog.debug("answer: %s", answer.id);
        int selectedIndex = answers.indexOf(answer);
        AppLog.debug("selectedIndex: %s", selectedIndex);
        int count = answerContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            CustomFrameLayout row = (CustomFrameLayout) answerContainer.getChildAt(i);
            ImageView icon = row.findViewById(R.id.icon);
            // Exactly one row, the chosen one, is marked selected and gets the background color;
            // every other row is reset to off_light, which clears an earlier choice.
            boolean isSelected = selectedIndex == i;
            icon.setSelected(isSelected);
            row.setBackgroundColor(ContextCompat.getColor(activity, isSelected ? R.color.background : R.color.off_light));
        }
        // False when onCreateView restores a saved choice and true on a user click, so restoring
        // never advances the quiz.
        if (autoNext) {
            navigator.next();
        }
    }

    /**
     * Does nothing on the review destination, so reviewing never overwrites stored results.
     * Otherwise it saves an AnswerState for every answer with a 1-based position, and only the
     * answer matching questionState.answerId gets CORRECT or WRONG. For example, with three
     * answers and the second chosen and correct, the saved states are 0, 5, 0.
     */
    private void saveAnswerState() {
        AppLog.debug("isReview: %b", FRAGMENT_QUESTION_REVIEW.equals(destination));
        if (FRAGMENT_QUESTION_REVIEW.equals(destination)) {
            return;
        }
        questionState.elapsedTime = elapsedTime;
        // Stays 0 when no row is selected. In that case questionState.answerId keeps its previously
        // stored value and every answer is saved with 0.
        int state = 0;
        int count = answerContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            CustomFrameLayout row = (CustomFrameLayout) answerContainer.getChildAt(i);
            ImageView icon = row.findViewById(R.id.icon);
            if (!icon.isSelected()) {
                continue;
            }
            Object tag = row.getTag();
            if (tag instanceof Answer) {
                Answer answer = (Answer) tag;
                questionState.answerId = answer.id;
                state = answer.correct ? CORRECT : WRONG;
            }
            // Stops at the first selected row; selectAnswer leaves at most one row selected.
            break;
        }
        count = answers.size();
        for (int i = 0; i < count; i++) {
            AnswerState answerState = new AnswerState();
            answerState.answerId = answers.get(i).id;
            answerState.unitId = unit.id;
            answerState.position = i + 1;
            answerState.state = questionState.answerId == answerState.answerId ? state : 0;
            AppStore.saveAnswer(activity, answerState);
        }

        AppStore.saveQuestionState(activity, questionState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.trace();
        navigator = (QuizNavigator) activity;
        question = (Question) firstAsset;
        unit = (Unit) secondAsset;
        AppLog.debug("unit: %s, question: %s", unit.id, question);
        // Holds the previous choice and elapsed time. It is read again in onResume.
        questionState = AppStore.getQuestionState(activity, question.id, unit.id);
        AppLog.debug("state: %s", questionState);
        // List order fixes the row order in onCreateView and the 1-based position saved in
        // saveAnswerState.
        answers = AppStore.getAnswers(activity, question.id, unit.id);
        AppLog.debug("answers: %d", answers.size());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        AppLog.traceValue(question.id);
        navigator.setQuestionActive(true);
        // Opens a timing span that onDestroyOptionsMenu closes.
        resumeTimer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.trace();

        rootView = inflater.inflate(R.layout.fragment_question, container, false);

        // The WebView showing the question content
        webView = rootView.findViewById(R.id.web_content);
        // A null MIME type makes loadData fall back to text/html.
        webView.loadData(question.content, null, null);

        if (FRAGMENT_QUESTION_REVIEW.equals(destination)) {
            // 0 means no result; only CORRECT picks the correct tint, and any other nonzero value
            // picks the incorrect one.
            if (question.answer_state_state != 0) {
                boolean isCorrect = CORRECT == question.answer_state_state;
                rootView.setBackgroundColor(ContextCompat.getColor(activity, isCorrect ? R.color.correct_transparent : R.color.incorrect_transparent));
            }
        }

        answerContainer = rootView.findViewById(R.id.answer_container);
        // Clears any rows left in the container before adding one per answer, so child i matches
        // answers.get(i).
        answerContainer.removeAllViews();

        int count = answers.size();

        View selected = null;

        for (int i = 0; i < count; i++) {
            Answer answer = answers.get(i);

            CustomFrameLayout answerFrame = (CustomFrameLayout) inflater.inflate(R.layout.view_answer_item, answerContainer, false);
            answerFrame.setTag(answer);

            CustomWebView webView = answerFrame.findViewById(R.id.web_content);
            webView.loadData(answer.content, null, null);

            ImageView icon = answerFrame.findViewById(R.id.icon);

            if (FRAGMENT_QUESTION_REVIEW.equals(destination)) {
                // Grey marks the answer stored in questionState. The light check below runs
                // afterwards, so when state_answer_id names the same answer, light wins.
                if (answer.id == questionState.answerId) {
                    answerFrame.setBackgroundColor(ContextCompat.getColor(activity, R.color.grey));
                }

                icon.setBackground(ContextCompat.getDrawable(activity, answer.correct ? R.drawable.ic_correct : R.drawable.ic_incorrect));

                if (question.state_answer_id == answer.id) {
                    answerFrame.setBackgroundColor(ContextCompat.getColor(activity, R.color.light));
                }
            } else {
                icon.setBackground(ContextCompat.getDrawable(activity, R.drawable.button_radio));

                if (answer.id == questionState.answerId) {
                    selected = answerFrame;
                }

                // Only non-review rows get a listener, so review rows cannot change the choice.
                answerFrame.setOnClickListener(this);
            }

            answerContainer.addView(answerFrame);
        }

        // Restores the saved choice without advancing the quiz.
        if (selected != null) {
            selectAnswer(selected, false);
        }

        return rootView;
    }

    @Override
    public void onDestroyOptionsMenu() {
        // Closes the timing span opened in onCreateOptionsMenu.
        super.onDestroyOptionsMenu();
        AppLog.traceValue(question.id);
        pauseTimer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLog.trace();

        // Both the question WebView and the one in every answer row are destroyed; rows without a
        // web_content view are skipped.
        webView.destroy();

        int count = answerContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View row = answerContainer.getChildAt(i);
            WebView webView = row.findViewById(R.id.web_content);
            if (webView != null) {
                webView.destroy();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLog.trace();
        // Adds the open span first, so the elapsedTime that saveAnswerState stores includes it.
        if (isMenuVisible()) {
            pauseTimer();
        }
        saveAnswerState();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.trace();

        // Replaces the copy loaded in onCreate, so values saved in onPause are picked up when the
        // fragment returns.
        questionState = AppStore.getQuestionState(activity, question.id, unit.id);
        elapsedTime = questionState.elapsedTime;
    }

    @Override
    public void onClick(View view) {
        AppLog.trace();
        selectAnswer(view, true);
    }
}
