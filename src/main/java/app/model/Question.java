/*
 * Maps a question row, plus the stored state columns that the question queries add, and
 * round-trips all seven values through a Parcel in one fixed order.
 */
package app.model;

import android.database.Cursor;
import android.os.Parcel;

/**
 * A question row of the question queries, with its stored state for the queried unit: the chosen
 * answer, the time spent, the position in the assessment and the chosen answer's result (5
 * correct, 6 wrong, 0 none). The state columns are 0 when nothing is stored.
 */
public class Question extends ContentItem {
    public long unitId;
    public String content;
    public long state_answer_id;
    public long state_time;
    public int state_sort_order;
    /**
     * Read with getInt, so a null result column gives 0, the same value as no result at all.
     */
    public int answer_state_state;

    public Question() {
    }

    /**
     * Every column goes through the tolerant readers, so a cursor that lacks the state columns,
     * such as one over plain question rows, still builds a Question with those fields at 0.
     */
    public Question(Cursor cursor) {
        id = getLong(cursor, "id");
        unitId = getLong(cursor, "unit_id");
        content = getString(cursor, "content");
        state_answer_id = getLong(cursor, "state_answer_id");
        state_time = getLong(cursor, "state_time");
        state_sort_order = getInt(cursor, "state_sort_order");
        answer_state_state = getInt(cursor, "answer_state_state");
    }

    Question(Parcel in) {
        id = in.readLong();
        unitId = in.readLong();
        content = in.readString();
        state_answer_id = in.readLong();
        state_time = in.readLong();
        state_sort_order = in.readInt();
        // Read order must mirror writeToParcel: id, unit, content, answer id, time, sort order,
        // result.
        answer_state_state = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(unitId);
        dest.writeString(content);
        dest.writeLong(state_answer_id);
        dest.writeLong(state_time);
        dest.writeInt(state_sort_order);
        dest.writeInt(answer_state_state);
    }

    public static final Creator<Question> CREATOR = new Creator<Question>() {
        @Override
        public Question createFromParcel(Parcel in) {
            return new Question(in);
        }

        @Override
        public Question[] newArray(int size) {
            return new Question[size];
        }
    };
}
