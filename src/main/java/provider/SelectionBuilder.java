/*
 * Builds one SQL selection from a table name and any number of where clauses, then runs a single
 * SQLiteDatabase query, update or delete with it. Each where call appends a parenthesized clause
 * to shared state, and adds its arguments in the same order, so the arguments line up with the
 * placeholders. The terminal methods read that state through getSelection and getSelectionArgs.
 * Call from before any terminal method, because only from sets the table.
 */
package provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Collects a table and any number of where clauses, which are joined with AND, with their
 * arguments in the same order, then runs one query, update or delete with them.
 */
public class SelectionBuilder {
    private String table;
    private final StringBuilder selection = new StringBuilder();
    private final ArrayList<String> selectionArgs = new ArrayList<>();

    public SelectionBuilder from(String table) {
        this.table = table;
        return this;
    }

    /**
     * A null or empty selection adds nothing, so the provider can pass on a caller's missing
     * selection as it is.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (selection == null || selection.isEmpty()) {
            return this;
        }
        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        // The parentheses keep an OR inside one clause from binding across the AND: where("a=? OR
        // b=?") followed by where("c=?") gives (a=? OR b=?) AND (c=?).
        this.selection.append('(').append(selection).append(')');
        if (selectionArgs != null) {
            Collections.addAll(this.selectionArgs, selectionArgs);
        }
        return this;
    }

    public Cursor query(SQLiteDatabase db, boolean distinct, String[] columns, String orderBy, String limit) {
        return db.query(distinct, table, columns, getSelection(), getSelectionArgs(), null, null, orderBy, limit);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(table, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(table, getSelection(), getSelectionArgs());
    }

    private String getSelection() {
        // With no clauses this returns null, so the call runs without a WHERE and covers every
        // row.
        return selection.length() > 0 ? selection.toString() : null;
    }

    private String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[0]);
    }
}
