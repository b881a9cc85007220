/*
 * A plain holder with public fields and no behaviour; other code fills and reads it.
 */
package app.state;

/**
 * The stored state of one answer in one unit's assessment (an answer_state row): its 1-based
 * position and its result (5 correct, 6 wrong, 0 not chosen).
 */
public class AnswerState {
    public long answerId;
    public long unitId;
    public int position;
    public int state;
}
