/*
 * Maps one answer row from a cursor or a Parcel and writes it back to a Parcel. The Parcel
 * constructor must read id, question id, content and correct in the same order writeToParcel
 * writes them.
 */
package app.model;

import android.database.Cursor;
import android.os.Parcel;

/**
 * One answer of a question; correct marks the right one.
 */
public class Answer extends ContentItem {
    public long questionId;
    public String content;
    public boolean correct;

    public Answer() {
    }

    public Answer(Cursor cursor) {
        id = getLong(cursor, "id");
        questionId = getLong(cursor, "question_id");
        content = getString(cursor, "content");
        // Any nonzero stored value counts as correct; a missing or null column reads as 0, so
        // false.
        correct = getInt(cursor, "correct") != 0;
    }

    Answer(Parcel in) {
        id = in.readLong();
        questionId = in.readLong();
        content = in.readString();
        correct = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(questionId);
        dest.writeString(content);
        // The boolean travels as one byte, 1 or 0, and is read back by comparing it with 0.
        dest.writeByte((byte) (correct ? 1 : 0));
    }

    public static final Creator<Answer> CREATOR = new Creator<Answer>() {
        @Override
        public Answer createFromParcel(Parcel in) {
            return new Answer(in);
        }

        @Override
        public Answer[] newArray(int size) {
            return new Answer[size];
        }
    };
}
