/*
 * Exposes the app's SQLite content database through Android's content-provider interface. Each
 * incoming URI is mapped to a UriPattern by uriMatcher. That pattern then leads either to a
 * SelectionBuilder over one table or join, or to a hand-written SQL statement. query, insert,
 * update and delete all share the single dbHelper created in onCreate, so onCreate must run before
 * any other call. Writes notify observers of the changed URI unless the URI disables it.
 * applyBatch wraps a list of operations in one transaction that calls back into these same
 * methods, and deleting the root content URI discards and recreates the whole database.
 */
package io.seldatra.android.database;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

import app.res.AppLog;
import provider.SelectionBuilder;
import provider.UriTypeMatcher;
import provider.UriUtils;

public class DatabaseProvider extends ContentProvider
{
    /**
     * Replaced by resetDatabase, so every method reads it at call time instead of keeping a
     * database handle across calls.
     */
    private DatabaseHelper dbHelper;
    /**
     * Turns a URI or a pattern code into its UriPattern; set once in onCreate.
     */
    private UriTypeMatcher uriMatcher;


    /**
     * Builds the table and row filter used by update and delete, and throws
     * UnsupportedOperationException for any pattern not listed. For list patterns the table name
     * is the pattern's rootPath. For single-row patterns the key is read from the URI and bound as
     * a ? argument. For example, a QUESTION_STATE_QUESTION_ID_UNIT_ID URI for question 12 in unit
     * 3 gives question_id=? AND unit_id=? with args 12 and 3.
     */
    private SelectionBuilder queryBuilderForUri(Uri uri)
    {
        SelectionBuilder builder = new SelectionBuilder();
        UriPattern type = uriMatcher.matchUri(uri);
        String[] selectionArgs;

        switch (type)
        {
            case UNIT:
            case LESSON:
            case FIGURE:
            case QUESTION_STATE:
                builder.from(type.rootPath);

                return builder;
            case UNIT_ID:
                selectionArgs = new String[]{DatabaseContract.UnitTable.getUnitId(uri)};
                builder.from("unit").where("id=?", selectionArgs);

                return builder;
            case LESSON_ID:
                selectionArgs = new String[]{DatabaseContract.LessonTable.getLessonId(uri)};
                builder.from("lesson").where("id=?", selectionArgs);

                return builder;
            case FIGURE_ID:
                selectionArgs = new String[]{DatabaseContract.FigureTable.getFigureId(uri)};
                builder.from("figure").where("id=?", selectionArgs);

                return builder;
            case QUESTION_STATE_QUESTION_ID_UNIT_ID:
                selectionArgs = new String[] { DatabaseContract.QuestionStateTable.getQuestionId(uri), DatabaseContract.QuestionStateTable.getUnitId(uri) };
                builder.from("question_state").where("question_id=? AND unit_id=?", selectionArgs);

                return builder;
            case LESSON_STATE_ID:
                selectionArgs = new String[]{DatabaseContract.LessonStateTable.getLessonId(uri)};
                builder.from("lesson_state").where("lesson_id=?", selectionArgs);

                return builder;
            default:
                throw new UnsupportedOperationException("Unknown uri for " + uri);
        }
    }

    /**
     * Builds the source and filter for query's default branch, looked up by the pattern's numeric
     * code rather than by matching the URI again. Unlike queryBuilderForUri it also covers joined
     * sources. FLASHCARD and FLASHCARD_ID read from a left outer join, so each card row carries
     * its flashcard_state columns, or nulls when no state row exists.
     */
    private SelectionBuilder queryBuilderForType(Uri uri, int code)
    {
        SelectionBuilder builder = new SelectionBuilder();
        UriPattern type = uriMatcher.matchCode(code);
        String[] selectionArgs;

        // An unknown code is rejected here, because a switch on a null enum would otherwise throw
        // a NullPointerException.
        if (type == null) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        switch (type)
        {
            case QUESTION:
            case UNIT:
            case GLOSSARY:
            case LESSON:
            case ANSWER:
            case FIGURE:
                builder.from(type.rootPath);

                return builder;
            case FLASHCARD:
                builder.from("flashcard LEFT OUTER JOIN flashcard_state ON flashcard.id=flashcard_state.flashcard_id");

                return builder;
            case UNIT_ID:
                selectionArgs = new String[] { DatabaseContract.UnitTable.getUnitId(uri) };
                builder.from("unit").where("id=?", selectionArgs);

                return builder;
            case LESSON_ID:
                selectionArgs = new String[] { DatabaseContract.LessonTable.getLessonId(uri) };
                builder.from("lesson").where("id=?", selectionArgs);

                return builder;
            case FIGURE_ID:
                selectionArgs = new String[] { DatabaseContract.FigureTable.getFigureId(uri) };
                builder.from("figure").where("id=?", selectionArgs);

                return builder;
            case FIGURE_NAME:
                selectionArgs = new String[] { DatabaseContract.FigureTable.getFigureName(uri) };
                builder.from("figure").where("name=?", selectionArgs);

                return builder;
            case QUESTION_STATE_QUESTION_ID_UNIT_ID:
                selectionArgs = new String[] { DatabaseContract.QuestionStateTable.getQuestionId(uri), DatabaseContract.QuestionStateTable.getUnitId(uri) };
                builder.from("question_state").where("question_id=? AND unit_id=?", selectionArgs);

                return builder;
            case ANSWER_STATE_ID:
                selectionArgs = new String[] { DatabaseContract.AnswerStateTable.getAnswerId(uri) };
                builder.from("answer_state").where("answer_id=?", selectionArgs);

                return builder;
            case FLASHCARD_ID:
                selectionArgs = new String[] { DatabaseContract.FlashcardTable.getFlashcardId(uri) };
                // The filter names flashcard.id so it targets the card row, since both joined
                // tables are in scope.
                builder.from("flashcard LEFT OUTER JOIN flashcard_state ON flashcard.id=flashcard_state.flashcard_id").where("flashcard.id=?", selectionArgs);

                return builder;
            case CONFIG_NAME:
                selectionArgs = new String[] { DatabaseContract.ConfigTable.getConfigName(uri) };
                builder.from("config").where("name=?", selectionArgs);

                return builder;
            case HIGHLIGHT_STATE_LESSON_ID:
                selectionArgs = new String[]{DatabaseContract.HighlightStateTable.getLessonId(uri)};
                builder.from("highlight_state").where("lesson_id=?", selectionArgs);

                return builder;
            case LESSON_STATE_ID:
                selectionArgs = new String[]{DatabaseContract.LessonStateTable.getLessonId(uri)};
                builder.from("lesson_state").where("lesson_id=?", selectionArgs);

                return builder;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Closes the helper, deletes the content database through DatabaseHelper.deleteContentDatabase
     * and creates a fresh helper, so the next database request opens a new file. Without a Context
     * nothing happens at all.
     */
    private void resetDatabase() {
        AppLog.debug("Deleting and recreating database.");
        Context context = getContext();

        if (context != null) {
            ContentResolver resolver = context.getContentResolver();

            if (resolver != null) {
                // A client for the named authority is acquired and released straight away before
                // the helper is closed; a null client is skipped.
                ContentProviderClient client = resolver.acquireContentProviderClient("io.seldatra.calculus.database.DatabaseProvider");

                if (client != null) {
                    client.release();
                }
            }

            // Closing first releases the helper's connection before its database is deleted and
            // the field is replaced.
            dbHelper.close();
            DatabaseHelper.deleteContentDatabase(context);
            dbHelper = new DatabaseHelper(context);
        }
    }

    /**
     * Sends a change notification for the exact URI unless UriUtils marks that URI as
     * notify-disabled. The null observer argument means no observer is excluded. Does nothing when
     * the provider has no Context.
     */
    private void notifyUriChanged(Uri uri) {
        if (!UriUtils.isNotifyDisabled(uri)) {
            Context context = getContext();

            if (context != null) {
                context.getContentResolver().notifyChange(uri, null);
            }
        }
    }


    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException
    {
        // Opening the writable database and starting the transaction here means every insert,
        // update or delete the operations call back into runs inside this one transaction.
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        ContentProviderResult[] results;

        database.beginTransaction();

        try {
            final int numOperations = operations.size();
            results = new ContentProviderResult[numOperations];

            for (int i = 0; i < numOperations; i++) {
                // Each operation receives the results filled so far and its own index, so it can
                // use back-references to values from earlier operations, such as an inserted row's
                // URI.
                results[i] = operations.get(i).apply(this, results, i);
            }

            // Marked successful only after every operation has returned. If any operation throws,
            // endTransaction in the finally block rolls back the whole batch and the exception
            // propagates, so a partly filled results array is never returned.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return results;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // Deleting the root content URI wipes the entire database rather than rows. The selection
        // and its arguments are ignored, and 1 is returned as a fixed count.
        if (uri.equals(DatabaseContract.contentUri)) {
            resetDatabase();
            notifyUriChanged(uri);

            return 1;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int result;
        String[] whereArgs;
        UriPattern uriType = uriMatcher.matchUri(uri);

        switch (uriType)
        {
            // Removes every answer_state row of the unit named in the URI; the caller's selection
            // is not applied in this case.
            case ANSWER_STATE_UNIT_ID:
                whereArgs = new String[] { DatabaseContract.AnswerStateTable.getUnitId(uri) };
                result = db.delete("answer_state", "unit_id=?", whereArgs);
                notifyUriChanged(uri);

                break;
            default:
                // Every other pattern reuses queryBuilderForUri and adds the caller's selection to
                // the URI's filter. Patterns that builder does not list throw
                // UnsupportedOperationException.
                result = queryBuilderForUri(uri).where(selection, selectionArgs).delete(db);
                notifyUriChanged(uri);

                break;
        }

        return result;
    }

    @Override
    public String getType(Uri uri)
    {
        // The MIME type is carried on the matched UriPattern itself.
        UriPattern uriType = uriMatcher.matchUri(uri);

        return uriType.mimeType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        UriPattern uriType = uriMatcher.matchUri(uri);
        long id;

        // Every table insert uses CONFLICT_REPLACE, so a row clashing on a unique or primary key
        // is deleted and replaced instead of rejected; inserting the same id again acts as an
        // overwrite. The returned id is the new row id, or -1 when the insert fails. Either way it
        // is built into that table's id URI.
        switch (uriType)
        {
            case UNIT:
                id = db.insertWithOnConflict("unit", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                notifyUriChanged(uri);

                return DatabaseContract.UnitTable.buildIdUri(String.valueOf(id));
            case LESSON:
                id = db.insertWithOnConflict("lesson", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                notifyUriChanged(uri);

                return DatabaseContract.LessonTable.buildIdUri(String.valueOf(id));
            case FLASHCARD:
                id = db.insertWithOnConflict("flashcard", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                notifyUriChanged(uri);

                return DatabaseContract.FlashcardTable.buildIdUri(String.valueOf(id));
            case GLOSSARY:
                id = db.insertWithOnConflict("glossary", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                notifyUriChanged(uri);

                return DatabaseContract.GlossaryTable.buildIdUri(String.valueOf(id));
            case FIGURE:
                id = db.insertWithOnConflict("figure", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                notifyUriChanged(uri);

                return DatabaseContract.FigureTable.buildIdUri(String.valueOf(id));
            case QUESTION:
                id = db.insertWithOnConflict("question", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                notifyUriChanged(uri);

                return DatabaseContract.QuestionTable.buildIdUri(String.valueOf(id));
            case ANSWER:
                id = db.insertWithOnConflict("answer", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                notifyUriChanged(uri);

                return DatabaseContract.AnswerTable.buildIdUri(String.valueOf(id));
            case QUESTION_STATE:
                id = db.insertWithOnConflict("question_state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                notifyUriChanged(uri);

                return DatabaseContract.QuestionStateTable.buildIdUri(String.valueOf(id));
            case ANSWER_STATE:
                id = db.insertWithOnConflict("answer_state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                notifyUriChanged(uri);

                return DatabaseContract.AnswerStateTable.buildIdUri(String.valueOf(id));
            case FLASHCARD_STATE:
                id = db.insertWithOnConflict("flashcard_state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                notifyUriChanged(uri);

                return DatabaseContract.FlashcardStateTable.buildIdUri(String.valueOf(id));
            case CONFIG:
                id = db.insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                notifyUriChanged(uri);

                return DatabaseContract.ConfigTable.buildIdUri(String.valueOf(id));
            case HIGHLIGHT_STATE:
                id = db.insertWithOnConflict("highlight_state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                notifyUriChanged(uri);

                return DatabaseContract.HighlightStateTable.buildIdUri(String.valueOf(id));
            case LESSON_STATE:
                id = db.insertWithOnConflict("lesson_state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                notifyUriChanged(uri);

                return DatabaseContract.LessonStateTable.buildIdUri(String.valueOf(id));
            default:
                throw new UnsupportedOperationException("Unknown insert uri: " + uri);
        }
    }

    @Override
    public boolean onCreate()
    {
        // Logging is initialized before anything else, so later calls such as resetDatabase can
        // log.
        AppLog.initialize();
        dbHelper = new DatabaseHelper(getContext());
        uriMatcher = new UriTypeMatcher();

        // Returning true reports that the provider loaded successfully.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // A readable database is enough here because every branch only selects.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor;
        UriPattern uriType = uriMatcher.matchUri(uri);

        switch (uriType)
        {
            // Answers of one question, ordered by their state for the URI's unit; the unit id
            // binds to the join condition and the question id to the WHERE. Rows with equal
            // sort_order are shuffled by RANDOM(). This includes answers without a state row,
            // whose null sort_order sorts first.
            case QUESTION_ID_ANSWERS_UNIT_ID:
                selectionArgs = new String[] { DatabaseContract.QuestionTable.getAnswersUnitId(uri), DatabaseContract.QuestionTable.getQuestionId(uri) };
                cursor = db.rawQuery("SELECT answer.id, answer.content, answer.question_id, answer.correct FROM answer LEFT OUTER JOIN answer_state ON answer.id=answer_state.answer_id AND answer_state.unit_id=? WHERE answer.question_id=? ORDER BY answer_state.sort_order ASC, RANDOM()", selectionArgs);

                return cursor;
            case QUESTION_REVIEW:
                // The same unit id is bound twice, once for the answer_state join condition and
                // once for the WHERE on unit.id.
                selectionArgs = new String[] { DatabaseContract.QuestionTable.getReviewUnitId(uri), DatabaseContract.QuestionTable.getReviewUnitId(uri) };
                cursor = db.rawQuery("SELECT question.id, question.unit_id, question.content, question_state.answer_id AS state_answer_id, question_state.time AS state_time, question_state.sort_order AS state_sort_order, answer_state.state AS answer_state_state FROM question LEFT OUTER JOIN unit ON question.unit_id=unit.id LEFT OUTER JOIN question_state ON question.id=question_state.question_id LEFT OUTER JOIN answer ON question_state.answer_id=answer.id LEFT OUTER JOIN answer_state ON question_state.answer_id=answer_state.answer_id AND answer_state.unit_id=? WHERE unit.id IS ? ORDER BY question_state.sort_order ASC, RANDOM()", selectionArgs);

                return cursor;
            case QUESTION_REVIEW_INCLUDE_SUBCATEGORY:
            {
                String unitId = DatabaseContract.QuestionTable.getReviewUnitId(uri);
                selectionArgs = new String[] { unitId, unitId, unitId };
                // The recursive CTE collects the URI's unit and every descendant through
                // parent_id. For unit 4 with children 7 and 9, where 7 has child 12, unitCTE
                // yields 4, 7, 9 and 12. Questions from all of them are returned, but
                // question_state and answer_state are only joined for the root unit, so all three
                // ? marks take the same id. The final WHERE drops units with no questions, which
                // the left join would otherwise return as null rows.
                cursor = db.rawQuery("WITH RECURSIVE unitCTE(id) AS ( SELECT unit.id FROM unit WHERE unit.id IS ? UNION ALL SELECT unit.id FROM unit, unitCTE WHERE unit.parent_id=unitCTE.id ) SELECT question.id, question.unit_id, question.content, question_state.answer_id AS state_answer_id, question_state.time AS state_time, question_state.sort_order AS state_sort_order, answer_state.state AS answer_state_state FROM unitCTE LEFT OUTER JOIN question ON unitCTE.id=question.unit_id LEFT OUTER JOIN question_state ON question.id=question_state.question_id AND question_state.unit_id IS ? LEFT OUTER JOIN answer ON question_state.answer_id=answer.id LEFT OUTER JOIN answer_state ON question_state.answer_id=answer_state.answer_id AND answer_state.unit_id IS ? WHERE question.id IS NOT NULL ORDER BY question_state.sort_order ASC, RANDOM()", selectionArgs);

                return cursor;
            }
            case QUESTION_REVIEW_AUTOGENERATED:
                // Reads only question_state rows stored under unit 0 and binds no arguments.
                // Unlike the other review queries it keeps the stored order without a random
                // tie-break.
                cursor = db.rawQuery("SELECT question.id, question.unit_id, question.content, question_state.answer_id AS state_answer_id, question_state.time AS state_time, question_state.sort_order AS state_sort_order, answer_state.state AS answer_state_state FROM question LEFT OUTER JOIN question_state ON question.id=question_state.question_id LEFT OUTER JOIN answer ON question_state.answer_id=answer.id LEFT OUTER JOIN answer_state ON question_state.answer_id=answer_state.answer_id AND answer_state.unit_id=0 WHERE question_state.unit_id=0 ORDER BY question_state.sort_order ASC", null);

                return cursor;
            case GLOSSARY_SEARCH:
                // The term is wrapped in % so LIKE matches it anywhere in the name; for example,
                // limit finds one-sided limit. Matching fts_glossary rows map back to glossary
                // rows through docid. The caller's sortOrder is appended as written.
                selectionArgs = new String[] { "%" + DatabaseContract.GlossaryTable.getSearchTerm(uri) + "%" };
                cursor = db.rawQuery("SELECT * FROM glossary WHERE id IN (SELECT docid FROM fts_glossary WHERE name LIKE ?) ORDER BY " + sortOrder, selectionArgs);

                return cursor;
            case FLASHCARDS_UNIT_ID:
                // The column list is built from projection: Arrays.toString gives [a, b], and
                // stripping the brackets leaves a, b. The caller's selection is inserted as text
                // and only the unit id is bound. selectionArgs is therefore unused here, and the
                // selection must hold literal values.
                cursor = db.rawQuery("WITH RECURSIVE unitCTE(id) AS ( SELECT unit.id FROM unit WHERE unit.id IS ? UNION ALL SELECT unit.id FROM unit, unitCTE WHERE unit.parent_id=unitCTE.id ) SELECT "
                        + Arrays.toString(projection).replaceAll("\\[", "").replaceAll("\\]", "")
                        + " FROM unitCTE LEFT OUTER JOIN flashcard ON unitCTE.id=flashcard.unit_id LEFT OUTER JOIN flashcard_state ON flashcard.id=flashcard_state.flashcard_id WHERE (flashcard.id IS NOT NULL) "
                        + (selection != null ? " AND (" + selection + ")" : "") + ";", new String[] { DatabaseContract.FlashcardTable.getUnitId(uri) });

                return cursor;
            case GLOSSARY_UNIT_ID:
                // Uses the same unit-tree walk as the flashcard case to return glossary entries of
                // the unit and all its descendants. The final WHERE removes units without entries.
                cursor = db.rawQuery("WITH RECURSIVE unitCTE(id) AS ( SELECT unit.id FROM unit WHERE unit.id IS ? UNION ALL SELECT unit.id FROM unit, unitCTE WHERE unit.parent_id=unitCTE.id ) SELECT glossary.id, glossary.unit_id, glossary.name, glossary.content FROM unitCTE LEFT OUTER JOIN glossary ON unitCTE.id=glossary.unit_id WHERE glossary.id IS NOT NULL;", new String[] { DatabaseContract.GlossaryTable.getUnitId(uri) });

                return cursor;
            case QUESTION_ID_UNIT_ID:
                selectionArgs = new String[] { DatabaseContract.QuestionTable.getQuestionIdForState(uri), DatabaseContract.QuestionTable.getUnitId(uri) };
                // Here answer_state is joined on answer id alone, with no unit condition as in the
                // review queries. One question can therefore yield a row for each matching
                // answer_state.
                cursor = db.rawQuery("SELECT question.id, question.unit_id, question.content, question_state.answer_id AS state_answer_id, question_state.time AS state_time, question_state.sort_order AS state_sort_order, answer_state.state AS answer_state_state FROM question LEFT OUTER JOIN question_state ON question.id=question_state.question_id LEFT OUTER JOIN answer ON question_state.answer_id=answer.id LEFT OUTER JOIN answer_state ON question_state.answer_id=answer_state.answer_id WHERE question.id=? AND question.unit_id=?", selectionArgs);

                return cursor;
            case LESSON_STATE_COMPLETED:
                cursor = db.rawQuery("SELECT completed FROM lesson_state WHERE lesson_id=?;", new String[] { DatabaseContract.LessonTable.getLessonStateId(uri) });

                return cursor;
            case QUESTION_CORRECT:
                // The WHERE on answer_state.state turns the left joins into inner joins, so
                // questions with no state row are never counted. This query differs from
                // QUESTION_INCORRECT only in the compared value.
                cursor = db.rawQuery("SELECT COUNT(question.id) FROM question LEFT OUTER JOIN question_state ON question.id=question_state.question_id LEFT OUTER JOIN answer_state ON question_state.answer_id=answer_state.answer_id WHERE answer_state.state=5;", null);

                return cursor;
            case QUESTION_INCORRECT:
                cursor = db.rawQuery("SELECT COUNT(question.id) FROM question LEFT OUTER JOIN question_state ON question.id=question_state.question_id LEFT OUTER JOIN answer_state ON question_state.answer_id=answer_state.answer_id WHERE answer_state.state=6;", null);

                return cursor;
            case UNITS_SUBUNITS_TOTAL:
                // Counts one row per child of each top-level unit (parent_id 0). A top-level unit
                // without children still counts once, because the left join keeps it and COUNT
                // reads unitCTE.id. For example, top-level A with 3 children and B with none gives
                // 3 + 1 = 4.
                cursor = db.rawQuery("WITH unitCTE AS (SELECT * FROM unit WHERE unit.parent_id=0) SELECT COUNT(unitCTE.id) FROM unitCTE LEFT OUTER JOIN unit ON unitCTE.id=unit.parent_id;", null);

                return cursor;
            case UNIT_LESSON_STATE_COMPLETED:
            {
                String unitId = DatabaseContract.UnitTable.getUnitId(uri);
                // Id 0 selects the whole tree: the CTE then starts from every unit whose parent_id
                // is 0 instead of from the unit with that id.
                String column = unitId.equals("0") ? "unit.parent_id" : "unit.id";

                // Lessons without a lesson_state row count as 0 in the average. For example,
                // completed values 1 and 1 plus one lesson with no state give (1 + 1 + 0) / 3,
                // about 0.67.
                cursor = db.rawQuery("WITH RECURSIVE unitCTE(id) AS ( SELECT unit.id FROM unit WHERE " + column + " IS ? UNION ALL SELECT unit.id FROM unit, unitCTE WHERE unit.parent_id=unitCTE.id ) SELECT AVG(IFNULL(lesson_state.completed, 0)) FROM unitCTE LEFT OUTER JOIN lesson ON unitCTE.id=lesson.unit_id LEFT OUTER JOIN lesson_state ON lesson.id=lesson_state.lesson_id WHERE lesson.id IS NOT NULL;", new String[] { unitId });

                return cursor;
            }
            case UNIT_ASSESSMENTS_COMPLETED:
            {
                String levels = DatabaseContract.UnitTable.getLevels(uri);
                // With levels 3, the top-level ids are matched against unit.parent_id, so the
                // count covers their direct children. Any other value counts the top-level units
                // themselves.
                String column = levels.equals("3") ? "unit.parent_id" : "unit.id";

                // DISTINCT counts a unit once if at least one question_state row for it has a
                // non-zero answer_id.
                cursor = db.rawQuery("WITH unitCTE AS (SELECT id FROM unit WHERE unit.parent_id=0) SELECT COUNT(DISTINCT unit.id) FROM unitCTE LEFT OUTER JOIN unit ON unitCTE.id=" + column + " LEFT OUTER JOIN question_state ON unit.id=question_state.unit_id WHERE question_state.unit_id IS NOT NULL AND question_state.answer_id IS NOT 0;", null);

                return cursor;
            }
            case LESSON_STATE_TOTAL_TIME:
                // Returns a single row holding the sum and mean of lesson_state.time; both are
                // null when the table is empty.
                cursor = db.rawQuery("SELECT SUM(lesson_state.time), AVG(lesson_state.time) FROM lesson_state;", null);

                return cursor;
            case QUESTION_STATE_TOTAL_TIME:
                // Only question_state rows with a positive answer_id enter the totals.
                cursor = db.rawQuery("SELECT SUM(question_state.time), AVG(question_state.time) FROM question_state WHERE question_state.answer_id > 0;", null);

                 return cursor;
            default:
                // All remaining patterns go through queryBuilderForType using the matched code.
                // UriUtils decides from the URI whether the query is DISTINCT, and the caller's
                // selection and args are added to the URI's filter.
                SelectionBuilder builder = queryBuilderForType(uri, uriType.code);
                boolean distinct = UriUtils.isDistinct(uri);
                cursor = builder.where(selection, selectionArgs).query(db, distinct, projection, sortOrder, null);
                Context context = getContext();

                if (context != null) {
                    // Only cursors from this branch are tied to the URI, so a notifyUriChanged on
                    // it can prompt observers to reload. The raw-SQL cursors above get no
                    // notification URI here.
                    cursor.setNotificationUri(context.getContentResolver(), uri);
                }

                return cursor;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Update uses the same table-and-filter mapping as delete, so patterns missing from
        // queryBuilderForUri throw UnsupportedOperationException. The builder's result is returned
        // unchanged after observers are notified.
        int result = queryBuilderForUri(uri).where(selection, selectionArgs).update(db, values);
        notifyUriChanged(uri);

        return result;
    }
}
