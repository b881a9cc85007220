/*
 * Maps a unit row from a cursor or a Parcel. The cursor fills only the four stored columns, so the
 * view fields start at 0, false and an empty list.
 */
package app.model;

import android.database.Cursor;
import android.os.Parcel;

import java.util.ArrayList;

/**
 * A unit of the course tree; parentId 0 marks a top-level unit. questionCount, selected, expanded
 * and childUnits are filled by the lists that show units, not read from the database.
 */
public class Unit extends ContentItem {
    public long parentId;
    public String name;
    public boolean premium;
    public int questionCount;
    public boolean selected;
    public boolean expanded;
    /**
     * Created empty with each object, so children can be added without a null check; the Parcel
     * constructor also leaves it empty.
     */
    public ArrayList<Unit> childUnits = new ArrayList<>();

    public Unit() {
    }

    public Unit(Cursor cursor) {
        id = getLong(cursor, "id");
        parentId = getLong(cursor, "parent_id");
        name = getString(cursor, "name");
        // premium is true for any nonzero value; a missing column gives false.
        premium = getInt(cursor, "premium") != 0;
    }

    // expanded and childUnits are not parceled.
    Unit(Parcel in) {
        id = in.readLong();
        parentId = in.readLong();
        name = in.readString();
        premium = in.readByte() != 0;
        questionCount = in.readInt();
        // Read order must mirror writeToParcel. The six parceled fields keep a unit's count and
        // selection across a Parcel, while expanded comes back false and childUnits empty.
        selected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(parentId);
        dest.writeString(name);
        dest.writeByte((byte) (premium ? 1 : 0));
        dest.writeInt(questionCount);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    public static final Creator<Unit> CREATOR = new Creator<Unit>() {
        @Override
        public Unit createFromParcel(Parcel in) {
            return new Unit(in);
        }

        @Override
        public Unit[] newArray(int size) {
            return new Unit[size];
        }
    };

    @Override
    public String toString() {
        return "Unit{id=" + id + ", name=" + name + "}";
    }
}
