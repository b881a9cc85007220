/*
 * Puts every read and write of the app's data behind static methods. Each method builds a Uri from
 * DatabaseContract, runs query or insert through the client cached for its Context, and turns the
 * Cursor into a model, a list, a count or a number with one of the helpers at the end, which
 * always close it. Row mapping is passed in as a RowReader, usually a model's Cursor constructor.
 * A RemoteException becomes an IllegalStateException. A Context's client stays in the map until
 * release is called for it.
 */
package app.res;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;

import app.model.Answer;
import app.model.Flashcard;
import app.model.GlossaryTerm;
import app.model.Lesson;
import app.model.Question;
import app.model.Setting;
import app.model.Unit;
import app.progress.StudyProgress;
import app.state.AnswerState;
import app.state.QuestionState;
import app.study.FlashcardsFragment;
import io.seldatra.android.database.DatabaseContract;
import io.seldatra.android.database.DatabaseContract.AnswerStateTable;
import io.seldatra.android.database.DatabaseContract.ConfigTable;
import io.seldatra.android.database.DatabaseContract.FlashcardStateTable;
import io.seldatra.android.database.DatabaseContract.FlashcardTable;
import io.seldatra.android.database.DatabaseContract.GlossaryTable;
import io.seldatra.android.database.DatabaseContract.HighlightStateTable;
import io.seldatra.android.database.DatabaseContract.LessonStateTable;
import io.seldatra.android.database.DatabaseContract.LessonTable;
import io.seldatra.android.database.DatabaseContract.QuestionStateTable;
import io.seldatra.android.database.DatabaseContract.QuestionTable;
import io.seldatra.android.database.DatabaseContract.UnitTable;
import saved.SavedUpdate;

/**
 * Reads and writes the app's data through the content provider. Each Context uses one
 * ContentProviderClient, acquired on its first call and freed by release.
 */
public class AppStore {
    /**
     * Keyed by the Context passed in, so different Contexts get different clients, and each
     * Context stays referenced until release; access goes only through the synchronized client and
     * release.
     */
    private static final HashMap<Context, ContentProviderClient> clients = new HashMap<>();

    /**
     * Called with the cursor already on a row; it should read that row only, because list and
     * first do the moving.
     */
    private interface RowReader<T> {
        T read(Cursor cursor);
    }

    public static Setting getSetting(Context context, String name) {
        // The name goes into the Uri path rather than into a selection; returns null when no
        // config row has that name.
        return first(query(context, ConfigTable.buildNameUri(name)), Setting::new);
    }

    public static ArrayList<Unit> getUnits(Context context, long parentId) {
        // parentId 0 lists the top-level units; rows sort by sort_order and then by id, so units
        // with equal sort orders keep a fixed order.
        return list(query(context, UnitTable.contentUri, null, "parent_id=?", args(parentId), "sort_order, id"), Unit::new);
    }

    public static Unit getUnit(Context context, long id) {
        return first(query(context, UnitTable.buildIdUri(String.valueOf(id))), Unit::new);
    }

    // Top-level units only.
    public static int getUnitCount(Context context) {
        // Counts the same rows that getUnits(context, 0) lists.
        return count(query(context, UnitTable.contentUri, null, "parent_id=?", args(0), null));
    }

    public static int getAssessmentCount(Context context) {
        // Takes one number from the first column; firstLong gives 0 for no row or a null, and the
        // cast to int keeps the low 32 bits.
        return (int) firstLong(query(context, UnitTable.buildSubunitsTotalUri()));
    }

    public static int getCompletedAssessmentCount(Context context, int levels) {
        // levels goes into the Uri as text, e.g. 3 becomes "3"; the result is read the same way as
        // in getAssessmentCount.
        return (int) firstLong(query(context, UnitTable.buildAssessmentsCompletedUri(String.valueOf(levels))));
    }

    // Average lesson completion of the unit and its sub-units in percent; unit 0 covers every unit.
    public static float getProgress(Context context, long unitId) {
        return firstFloat(query(context, UnitTable.buildLessonStateCompletedUri(String.valueOf(unitId))));
    }

    public static ArrayList<Lesson> getLessons(Context context, long unitId) {
        return list(query(context, LessonTable.contentUri, null, "unit_id=?", args(unitId), "sort_order"), Lesson::new);
    }

    public static int getLessonCount(Context context) {
        // Counts every lesson row, with no unit filter.
        return count(query(context, LessonTable.contentUri));
    }

    public static float getLessonProgress(Context context, long lessonId) {
        // The first column of the provider's row for the lesson, or 0 when there is no row.
        return firstFloat(query(context, LessonTable.buildCompletedUri(String.valueOf(lessonId))));
    }

    public static StudyProgress getStudyProgress(Context context, long lessonId) {
        // Unlike the model readers this uses getColumnIndexOrThrow, so a projection without time
        // or completed throws instead of reading 0; no row gives null.
        return first(query(context, LessonStateTable.buildIdUri(String.valueOf(lessonId))), cursor -> {
            StudyProgress progress = new StudyProgress();
            // The lesson id comes from the argument, not from the row.
            progress.lessonId = lessonId;
            progress.readTime = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
            progress.readPercent = cursor.getFloat(cursor.getColumnIndexOrThrow("completed"));
            return progress;
        });
    }

    public static void saveStudyProgress(Context context, StudyProgress progress) {
        ContentValues values = new ContentValues();
        values.put("lesson_id", progress.lessonId);
        values.put("time", progress.readTime);
        values.put("completed", progress.readPercent);
        // Always an insert; whether a second save for the same lesson replaces the first is left
        // to the provider.
        insert(context, LessonStateTable.contentUri, values);
    }

    public static long[] getStudyTimes(Context context) {
        // Both time methods return {total, average} as filled by times.
        return times(query(context, LessonTable.buildTotalTimeUri()));
    }

    public static long[] getQuizTimes(Context context) {
        return times(query(context, QuestionTable.buildTotalTimeUri()));
    }

    public static int getQuestionCount(Context context) {
        return count(query(context, QuestionTable.contentUri));
    }

    // A unit's questions include those of its sub-units.
    public static int getQuestionCount(Context context, long unitId) {
        return count(query(context, QuestionTable.buildIncludeSubcategoryUri(String.valueOf(unitId))));
    }

    public static ArrayList<Question> getQuestions(Context context, long unitId) {
        // Uses the same Uri as the count overload, so both see the same rows.
        return list(query(context, QuestionTable.buildIncludeSubcategoryUri(String.valueOf(unitId))), Question::new);
    }

    // The custom assessment's questions, stored under unit 0.
    public static ArrayList<Question> getAssessmentQuestions(Context context) {
        return list(query(context, QuestionTable.buildReviewAutogeneratedUri()), Question::new);
    }

    public static int getCorrectCount(Context context) {
        // Read like getAssessmentCount: the first column, 0 for none, cast to int.
        return (int) firstLong(query(context, QuestionTable.buildCorrectUri()));
    }

    public static int getIncorrectCount(Context context) {
        return (int) firstLong(query(context, QuestionTable.buildIncorrectUri()));
    }

    // A fresh state for the pair when none is stored.
    public static QuestionState getQuestionState(Context context, long questionId, long unitId) {
        Uri uri = QuestionStateTable.buildQuestionUnitUri(String.valueOf(questionId), String.valueOf(unitId));
        QuestionState state = first(query(context, uri), cursor -> {
            QuestionState stored = new QuestionState();
            // Only these four columns come from the row; questionId and unitId are set from the
            // arguments below.
            stored.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
            stored.answerId = cursor.getLong(cursor.getColumnIndexOrThrow("answer_id"));
            stored.elapsedTime = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
            stored.sortOrder = cursor.getInt(cursor.getColumnIndexOrThrow("sort_order"));
            return stored;
        });
        if (state == null) {
            state = new QuestionState();
        }
        // Set after the null check so that a fresh state also carries the pair and
        // saveQuestionState can write it back as it is.
        state.questionId = questionId;
        state.unitId = unitId;
        return state;
    }

    // The unique (question_id, unit_id) index and the provider's replace keep one row per pair.
    public static void saveQuestionState(Context context, QuestionState state) {
        ContentValues values = new ContentValues();
        values.put("question_id", state.questionId);
        values.put("unit_id", state.unitId);
        values.put("answer_id", state.answerId);
        values.put("time", state.elapsedTime);
        values.put("sort_order", state.sortOrder);
        // The state's id is not put in the values, so the row is matched only by its question and
        // unit.
        insert(context, QuestionStateTable.contentUri, values);
    }

    // Ordered by the positions stored for the unit, unstored answers at random.
    public static ArrayList<Answer> getAnswers(Context context, long questionId, long unitId) {
        return list(query(context, QuestionTable.buildAnswerUri(String.valueOf(questionId), String.valueOf(unitId))), Answer::new);
    }

    public static void saveAnswer(Context context, AnswerState answerState) {
        ContentValues values = new ContentValues();
        values.put("answer_id", answerState.answerId);
        values.put("unit_id", answerState.unitId);
        // Keyed by answer and unit, not by question; the question is reachable only through the
        // answer id.
        values.put("sort_order", answerState.position);
        values.put("state", answerState.state);
        insert(context, AnswerStateTable.contentUri, values);
    }

    public static Flashcard getFlashcard(Context context, long id) {
        // Uses Flashcard.PROJECTION so that the id Uri yields the aliased columns, state_saved
        // included, which the Cursor constructor reads.
        return first(query(context, FlashcardTable.buildIdUri(String.valueOf(id)), Flashcard.PROJECTION, null, null, null), Flashcard::new);
    }

    // Unit 0 gives every flashcard; another unit its own and its sub-units'.
    public static ArrayList<Flashcard> getFlashcards(Context context, long unitId, FlashcardsFragment.SavedFilter filter) {
        return list(queryFlashcards(context, unitId, filter), Flashcard::new);
    }

    public static int countFlashcards(Context context, long unitId, FlashcardsFragment.SavedFilter filter) {
        // Runs the same query as getFlashcards, so the count and the list agree for the same unit
        // and filter.
        return count(queryFlashcards(context, unitId, filter));
    }

    public static int countFlashcards(Context context, FlashcardsFragment.SavedFilter filter) {
        // Unit 0, so this counts over every flashcard.
        return countFlashcards(context, 0, filter);
    }

    public static void updateSaved(Context context, SavedUpdate update) {
        ContentValues values = new ContentValues();
        values.put("flashcard_id", update.itemId);
        // The boolean is stored as 1 or 0, the values that the SAVED_ONLY selection tests.
        values.put("saved", update.saved ? 1 : 0);
        insert(context, FlashcardStateTable.contentUri, values);
    }

    public static ArrayList<GlossaryTerm> getGlossary(Context context, long unitId) {
        return list(query(context, GlossaryTable.buildUnitUri(String.valueOf(unitId))), GlossaryTerm::new);
    }

    public static int getGlossaryCount(Context context) {
        return count(query(context, GlossaryTable.contentUri));
    }

    public static String getHighlights(Context context, long lessonId) {
        Uri uri = HighlightStateTable.buildLessonUri(String.valueOf(lessonId));
        // Projects only the state column, so getString(0) reads it; returns null when the lesson
        // has no highlight row.
        return first(query(context, uri, new String[]{"state"}, null, null, null), cursor -> cursor.getString(0));
    }

    public static void saveHighlights(Context context, long lessonId, String state) {
        ContentValues values = new ContentValues();
        values.put("lesson_id", lessonId);
        values.put("state", state);
        // Stores the string as given; this class neither parses nor checks it.
        insert(context, HighlightStateTable.contentUri, values);
    }

    public static synchronized void release(Context context) {
        // The client is removed before it is released, so a later call for this Context acquires a
        // fresh client instead of reusing the freed one; a Context that was never used makes this
        // a no-op.
        ContentProviderClient client = clients.remove(context);
        if (client != null) {
            client.release();
        }
    }

    private static synchronized ContentProviderClient client(Context context) {
        ContentProviderClient client = clients.get(context);
        if (client == null) {
            // Acquired once by the contract's authority; this one client then serves every later
            // query and insert for the Context until release.
            client = context.getContentResolver().acquireContentProviderClient(DatabaseContract.contentUri.getAuthority());
            clients.put(context, client);
        }
        return client;
    }

    /**
     * The unit query splices the selection into its own SQL and binds only the unit id, so these
     * selections carry no "?". UNSET, EVERYTHING and null select every flashcard.
     */
    private static Cursor queryFlashcards(Context context, long unitId, FlashcardsFragment.SavedFilter filter) {
        // Unit 0 has no unit Uri of its own; the base Uri covers every flashcard.
        Uri uri = unitId == 0 ? FlashcardTable.contentUri : FlashcardTable.buildUnitUri(String.valueOf(unitId));
        String selection = null;
        if (filter == FlashcardsFragment.SavedFilter.SAVED_ONLY) {
            // Saved means a state row with saved=1.
            selection = "flashcard_state.saved=1";
        } else if (filter == FlashcardsFragment.SavedFilter.UNSAVED_ONLY) {
            // A card with no state row reads null through the join, so unsaved must also match
            // NULL, not only 0.
            selection = "(flashcard_state.saved IS NULL OR flashcard_state.saved=0)";
        }
        // The projection's aliases let each row go through Flashcard's Cursor constructor, and the
        // count path reuses the same query.
        return query(context, uri, Flashcard.PROJECTION, selection, null, null);
    }

    private static Cursor query(Context context, Uri uri) {
        return query(context, uri, null, null, null, null);
    }

    private static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            // Goes through client, so the first query for a Context also acquires its client.
            return client(context).query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (RemoteException e) {
            // Wrapped in an unchecked exception, so the public methods declare no throws clause
            // and a provider failure reaches the caller as an IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    private static void insert(Context context, Uri uri, ContentValues values) {
        try {
            client(context).insert(uri, values);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String[] args(long value) {
        // Binds one number as text for a single "?" placeholder, e.g. 0 gives {"0"}.
        return new String[]{String.valueOf(value)};
    }

    private static <T> ArrayList<T> list(Cursor cursor, RowReader<T> reader) {
        ArrayList<T> items = new ArrayList<>();
        // The cursor is closed when the loop ends or when the reader throws; moveToNext from
        // before the first row visits every row once.
        try (cursor) {
            while (cursor.moveToNext()) {
                items.add(reader.read(cursor));
            }
        }
        // An empty cursor gives an empty list, never null.
        return items;
    }

    // Null when there is no row.
    private static <T> T first(Cursor cursor, RowReader<T> reader) {
        try (cursor) {
            // Only the first row is read; any further rows are ignored.
            return cursor.moveToFirst() ? reader.read(cursor) : null;
        }
    }

    private static int count(Cursor cursor) {
        try (cursor) {
            // Counts with getCount on the fetched rows, not with a COUNT in the query.
            return cursor.getCount();
        }
    }

    // The first column of the first row; 0 when there is no row or the value is null.
    private static long firstLong(Cursor cursor) {
        try (cursor) {
            // isNull is checked first because Cursor leaves the result of getLong on a null value
            // to each implementation.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
        }
    }

    private static float firstFloat(Cursor cursor) {
        try (cursor) {
            // Same rules as firstLong; the percentages of getProgress and getLessonProgress come
            // through here.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getFloat(0) : 0;
        }
    }

    // {total, average} from a SUM and AVG row; null values give 0.
    private static long[] times(Cursor cursor) {
        try (cursor) {
            long[] times = new long[2];
            if (cursor.moveToFirst()) {
                // The two columns are checked separately, so a null total still leaves a real
                // average and the reverse; with no row both stay 0.
                times[0] = cursor.isNull(0) ? 0 : cursor.getLong(0);
                times[1] = cursor.isNull(1) ? 0 : cursor.getLong(1);
            }
            return times;
        }
    }
}
