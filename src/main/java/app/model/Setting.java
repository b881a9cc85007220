/*
 * Maps a config row of id, name and content from a cursor or a Parcel; AppStore.getSetting looks
 * one row up by its name.
 */
package app.model;

import android.database.Cursor;
import android.os.Parcel;

/**
 * A config row: a named value, e.g. "unit_levels" with content "3".
 */
public class Setting extends ContentItem {
    public String name;
    /**
     * Stored as text even when it holds a number, so a numeric setting such as unit_levels has to
     * be parsed; it is null when the column is absent.
     */
    public String content;

    public Setting() {
    }

    public Setting(Cursor cursor) {
        id = getLong(cursor, "id");
        name = getString(cursor, "name");
        content = getString(cursor, "content");
    }

    Setting(Parcel in) {
        id = in.readLong();
        name = in.readString();
        // Same order as writeToParcel: id, name, content.
        content = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(content);
    }

    public static final Creator<Setting> CREATOR = new Creator<Setting>() {
        @Override
        public Setting createFromParcel(Parcel in) {
            return new Setting(in);
        }

        @Override
        public Setting[] newArray(int size) {
            return new Setting[size];
        }
    };

    @Override
    public String toString() {
        return "Setting{id=" + id + ", name=" + name + "}";
    }
}
