/*
 * Reads a flashcard joined with its save state, either from a cursor over PROJECTION or from a
 * Parcel, and writes the same five values back in the same order. The Cursor constructor looks up
 * the alias names, so PROJECTION and the constructor must change together.
 */
package app.model;

import android.database.Cursor;
import android.os.Parcel;

/**
 * A flashcard with its saved mark from flashcard_state (false when no state row exists).
 */
public class Flashcard extends ContentItem {
    /**
     * For the flashcard queries, which join flashcard_state; the aliases give the column names the
     * Cursor constructor reads.
     */
    public static final String[] PROJECTION = {"flashcard.id AS id", "flashcard.unit_id AS unit_id",
            "flashcard.name AS name", "flashcard.content AS content", "flashcard_state.saved AS state_saved"};

    public long unitId;
    public String name;
    public String content;
    /**
     * Named after the state_saved alias rather than in camel case; true only when the joined saved
     * column is nonzero.
     */
    public boolean state_saved;

    public Flashcard() {
    }

    public Flashcard(Cursor cursor) {
        id = getLong(cursor, "id");
        unitId = getLong(cursor, "unit_id");
        name = getString(cursor, "name");
        content = getString(cursor, "content");
        // With no state row the column is null or absent, which getInt turns into 0, so the card
        // reads as unsaved.
        state_saved = getInt(cursor, "state_saved") != 0;
    }

    Flashcard(Parcel in) {
        id = in.readLong();
        unitId = in.readLong();
        name = in.readString();
        content = in.readString();
        // Read order must mirror writeToParcel: id, unit id, name, content, then the saved byte.
        state_saved = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(unitId);
        dest.writeString(name);
        dest.writeString(content);
        dest.writeByte((byte) (state_saved ? 1 : 0));
    }

    public static final Creator<Flashcard> CREATOR = new Creator<Flashcard>() {
        @Override
        public Flashcard createFromParcel(Parcel in) {
            return new Flashcard(in);
        }

        @Override
        public Flashcard[] newArray(int size) {
            return new Flashcard[size];
        }
    };

    @Override
    public String toString() {
        return "Flashcard{id=" + id + ", name=" + name + "}";
    }
}
