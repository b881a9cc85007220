/*
 * A plain field holder; AssessmentLauncher creates one per question, with answer 0, time 0 and
 * sortOrder equal to the list index.
 */
package app.state;

/**
 * The stored state of one question in one unit's assessment (a question_state row): the chosen
 * answer (0 for none), the time spent in milliseconds and the question's position.
 */
public class QuestionState {
    public long id;
    public long questionId;
    public long unitId;
    public long answerId;
    public long elapsedTime;
    public int sortOrder;
}
