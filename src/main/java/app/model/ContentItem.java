/*
 * Gives the content models a shared id and column readers that tolerate missing columns and nulls,
 * so each subclass's Cursor constructor can read whatever projection it is handed.
 */
package app.model;

import android.database.Cursor;
import android.os.Parcelable;

/**
 * Base of every content row: the id, and column readers that give 0 or null when a column is
 * absent from the cursor or null in the row, so one class reads every projection of its table.
 */
public abstract class ContentItem implements Parcelable {
    public long id;

    protected static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // getColumnIndex returns -1 for a column the projection lacks; both that case and a SQL
        // null give 0.
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
    }

    protected static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getInt(index);
    }

    protected static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // Only the missing column is checked here; a null cell goes to Cursor.getString, which
        // returns null for it.
        return index < 0 ? null : cursor.getString(index);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + "}";
    }
}
