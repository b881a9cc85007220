/*
 * Maps a glossary row from a cursor or a Parcel. The cursor must use PROJECTION's plain column
 * names, and the Parcel constructor reads id, unit id, name and content in the order writeToParcel
 * writes them.
 */
package app.model;

import android.database.Cursor;
import android.os.Parcel;

/**
 * A glossary term: its name (may hold HTML) and its explanation.
 */
public class GlossaryTerm extends ContentItem {
    /**
     * Unaliased names, so the Cursor constructor's lookups of id, unit_id, name and content find
     * the columns directly.
     */
    public static final String[] PROJECTION = {"id", "unit_id", "name", "content"};

    public long unitId;
    /**
     * Holds the raw stored text; Formats.formatName turns any markup in it into plain text.
     */
    public String name;
    public String content;

    public GlossaryTerm() {
    }

    public GlossaryTerm(Cursor cursor) {
        id = getLong(cursor, "id");
        unitId = getLong(cursor, "unit_id");
        name = getString(cursor, "name");
        content = getString(cursor, "content");
    }

    GlossaryTerm(Parcel in) {
        id = in.readLong();
        unitId = in.readLong();
        name = in.readString();
        content = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(unitId);
        dest.writeString(name);
        dest.writeString(content);
    }

    public static final Creator<GlossaryTerm> CREATOR = new Creator<GlossaryTerm>() {
        @Override
        public GlossaryTerm createFromParcel(Parcel in) {
            return new GlossaryTerm(in);
        }

        @Override
        public GlossaryTerm[] newArray(int size) {
            return new GlossaryTerm[size];
        }
    };

    @Override
    public String toString() {
        return "GlossaryTerm{id=" + id + ", name=" + name + "}";
    }
}
