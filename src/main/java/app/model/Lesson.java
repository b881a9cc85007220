/*
 * Maps a lesson row from a cursor or a Parcel. Both the Parcel constructor and writeToParcel use
 * the order id, unit id, name, url, sort order, so a change to one needs the same change to the
 * other.
 */
package app.model;

import android.database.Cursor;
import android.os.Parcel;

/**
 * A lesson page of a unit; url names its HTML page under the assets.
 */
public class Lesson extends ContentItem {
    public long unitId;
    public String name;
    public String url;
    /**
     * Read from sort_order, the column AppStore.getLessons sorts its query by, so it sets the
     * order of a unit's lessons.
     */
    public int sortOrder;

    public Lesson() {
    }

    public Lesson(Cursor cursor) {
        id = getLong(cursor, "id");
        unitId = getLong(cursor, "unit_id");
        name = getString(cursor, "name");
        url = getString(cursor, "url");
        // A missing or null sort_order gives 0.
        sortOrder = getInt(cursor, "sort_order");
    }

    Lesson(Parcel in) {
        id = in.readLong();
        unitId = in.readLong();
        name = in.readString();
        url = in.readString();
        sortOrder = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(unitId);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeInt(sortOrder);
    }

    public static final Creator<Lesson> CREATOR = new Creator<Lesson>() {
        @Override
        public Lesson createFromParcel(Parcel in) {
            return new Lesson(in);
        }

        @Override
        public Lesson[] newArray(int size) {
            return new Lesson[size];
        }
    };

    @Override
    public String toString() {
        return "Lesson{id=" + id + ", name=" + name + "}";
    }
}
