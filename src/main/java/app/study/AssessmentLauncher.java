/*
 * Resets one unit's assessment and then launches it through Navigator, with the unit as the asset
 * and the question list.
 */
package app.study;

import android.content.Context;

import java.util.ArrayList;

import app.model.Question;
import app.model.Unit;
import app.res.AppLog;
import app.res.AppStore;
import app.res.Navigator;
import app.state.QuestionState;
import io.seldatra.android.database.DatabaseContract;

/**
 * Starts a practice run over the given questions for the unit, after clearing its earlier one.
 */
public class AssessmentLauncher {

    /**
     * Deletes the unit's answer_state and question_state rows, stores a fresh question_state for
     * each question in list order (answer 0, time 0), then opens the question pager.
     */
    public static void launchAssessment(Context context, ArrayList questions, Unit unit,
                                        boolean flag, int index, String title) {
        // questions and unit must both be non-null, because they are dereferenced here before any
        // database work.
        AppLog.debug("unit: %s, questions: %d", unit, questions.size());

        // The id as text serves two purposes: it is the URI segment for the answer rows and the
        // selection argument for the question rows.
        String unitId = String.valueOf(unit.id);
        context.getContentResolver().delete(DatabaseContract.AnswerStateTable.buildUnitUri(unitId), null, null);
        context.getContentResolver().delete(DatabaseContract.QuestionStateTable.contentUri,
                "unit_id=?", new String[]{unitId});

        // Deleting first matters: without it the old rows would stay beside the new ones, and the
        // summary would count earlier answers. sortOrder is 0-based, so the third question stores
        // 2.
        for (int i = 0; i < questions.size(); i++) {
            Question question = (Question) questions.get(i);
            QuestionState state = new QuestionState();
            state.questionId = question.id;
            state.unitId = unit.id;
            state.answerId = 0;
            state.elapsedTime = 0;
            state.sortOrder = i;
            AppStore.saveQuestionState(context, state);
        }

        // The index and title pass through untouched. An empty list still opens the pager.
        Navigator.navigate(context, Navigator.Destination.ACTIVITY_VIEWPAGER_QUESTIONS, unit, questions,
                null, flag, index, title);
    }
}
