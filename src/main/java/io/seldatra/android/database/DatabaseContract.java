/*
 * Builds and parses the content URIs and MIME types for the app's data tables. Every nested class
 * derives its base URI from the one root URI by appending its table name, so that name is always
 * path segment 0 of its URIs. The build methods append further segments, and the get methods read
 * one segment back by fixed index, so a getter gives the intended value only on a URI shaped by
 * the matching builder. The MIME helpers put a caller-given name after a fixed item or collection
 * prefix.
 */
package io.seldatra.android.database;

import android.net.Uri;

public abstract class DatabaseContract {
    /**
     * Root of every URI in this contract; all table URIs below are built from it, so changing the
     * authority here changes them all.
     */
    public static final Uri contentUri = Uri.parse("content://io.seldatra.calculus.database.DatabaseProvider");

    /**
     * A null name gives null. Otherwise "lesson", for example, gives
     * "vnd.android.cursor.item/vnd.seldatra.lesson".
     */
    public static String getItemMimeType(String name) {
        if (name != null) {
            return "vnd.android.cursor.item/vnd.seldatra." + name;
        } else {
            return null;
        }
    }

    /**
     * This is the collection type under the same rule: "lesson" gives
     * "vnd.android.cursor.dir/vnd.seldatra.lesson", and a null name gives null.
     */
    public static String getDirMimeType(String name) {
        if (name != null) {
            return "vnd.android.cursor.dir/vnd.seldatra." + name;
        } else {
            return null;
        }
    }

    /**
     * Ids and literal endpoints such as subunits_total both land at segment 1, so buildIdUri given
     * a string equal to one of those literals yields the same URI as that endpoint; this holds in
     * every table below that mixes the two.
     */
    public abstract static class UnitTable {
        public static final Uri contentUri = DatabaseContract.contentUri.buildUpon().
                appendPath("unit").build();

        public static Uri buildIdUri(String unitId) {
            return contentUri.buildUpon().appendPath(unitId).build();
        }

        public static Uri buildSubunitsTotalUri() {
            return contentUri.buildUpon().appendPath("subunits_total").build();
        }

        /**
         * Here the literal comes before the value, giving unit/unit_assessments_completed/<levels>
         * with the levels at index 2. buildLessonStateCompletedUri instead puts the id at index 1.
         */
        public static Uri buildAssessmentsCompletedUri(String levels) {
            return contentUri.buildUpon().appendPath("unit_assessments_completed").
                    appendPath(levels).build();
        }

        public static Uri buildLessonStateCompletedUri(String unitId) {
            // The id comes before the literal here, so getUnitId reads it from the same index as
            // on a buildIdUri URI.
            return contentUri.buildUpon().appendPath(unitId).
                    appendPath("unit_lesson_state_completed").build();
        }

        public static String getUnitId(Uri uri) {
            // Index 1 is the id on URIs from buildIdUri and buildLessonStateCompletedUri; on an
            // assessments-completed URI it is the literal unit_assessments_completed. A URI with
            // fewer than two segments makes the list get throw IndexOutOfBoundsException.
            return uri.getPathSegments().get(1);
        }

        /**
         * Reads index 2, the last segment of unit/unit_assessments_completed/<levels>.
         */
        public static String getLevels(Uri uri) {
            return uri.getPathSegments().get(2);
        }
    }

    public abstract static class LessonTable {
        public static final Uri contentUri = DatabaseContract.contentUri.buildUpon().
                appendPath("lesson").build();

        public static Uri buildIdUri(String lessonId) {
            return contentUri.buildUpon().appendPath(lessonId).build();
        }

        public static Uri buildTotalTimeUri() {
            return contentUri.buildUpon().appendPath("lesson_state_total_time").
                    build();
        }

        public static Uri buildCompletedUri(String lessonId) {
            // Gives lesson/<lessonId>/lesson_state_completed, keeping the id at index 1 where
            // getLessonId and getLessonStateId read it.
            return contentUri.buildUpon().appendPath(lessonId).
                    appendPath("lesson_state_completed").build();
        }

        public static String getLessonId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static String getLessonStateId(Uri uri) {
            // Reads the same segment as getLessonId, so both return the same string for any URI.
            return uri.getPathSegments().get(1);
        }
    }

    public abstract static class QuestionTable {
        public static final Uri contentUri = DatabaseContract.contentUri.buildUpon().
                appendPath("question").build();

        public static Uri buildIdUri(String questionId) {
            return contentUri.buildUpon().appendPath(questionId).build();
        }

        /**
         * Gives question/<questionId>/answer/<unitId>, with the question id at index 1 and the
         * unit id at index 3.
         */
        public static Uri buildAnswerUri(String questionId, String unitId) {
            return contentUri.buildUpon().appendPath(questionId).appendPath("answer").
                    appendPath(unitId).build();
        }

        public static Uri buildTotalTimeUri() {
            return contentUri.buildUpon().appendPath("question_state_total_time").
                    build();
        }

        public static Uri buildCorrectUri() {
            return contentUri.buildUpon().appendPath("question_correct").build();
        }

        public static Uri buildIncorrectUri() {
            return contentUri.buildUpon().appendPath("question_incorrect").build();
        }

        public static Uri buildReviewAutogeneratedUri() {
            return contentUri.buildUpon().appendPath("question_review_autogenerated").
                    build();
        }

        public static Uri buildReviewUri(String unitId) {
            // Gives question/<unitId>/question_review, with the unit id at index 1 where
            // getReviewUnitId reads it.
            return contentUri.buildUpon().appendPath(unitId).
                    appendPath("question_review").build();
        }

        public static Uri buildIncludeSubcategoryUri(String unitId) {
            // Same shape as buildReviewUri with a different literal, so getReviewUnitId reads its
            // unit id too.
            return contentUri.buildUpon().appendPath(unitId).
                    appendPath("question_review_include_subcategory").build();
        }

        public static String getQuestionId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static String getAnswersUnitId(Uri uri) {
            return uri.getPathSegments().get(3);
        }

        public static String getQuestionIdForState(Uri uri) {
            // Reads the same index as getQuestionId, the segment right after question.
            return uri.getPathSegments().get(1);
        }

        public static String getUnitId(Uri uri) {
            // Reads index 2. On question/<id>/answer/<unitId> that segment is the literal answer;
            // the unit id of such a URI is read with getAnswersUnitId.
            return uri.getPathSegments().get(2);
        }

        public static String getReviewUnitId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public abstract static class AnswerTable {
        public static final Uri contentUri = DatabaseContract.contentUri.buildUpon().
                appendPath("answer").build();

        public static Uri buildIdUri(String answerId) {
            return contentUri.buildUpon().appendPath(answerId).build();
        }
    }

    /**
     * Unlike the id URI, the unit and search URIs put a literal first, so their value sits at
     * index 2 and index 1 holds unit or search.
     */
    public abstract static class GlossaryTable {
        public static final Uri contentUri = DatabaseContract.contentUri.buildUpon().
                appendPath("glossary").build();

        public static Uri buildIdUri(String glossaryId) {
            return contentUri.buildUpon().appendPath(glossaryId).build();
        }

        public static Uri buildUnitUri(String unitId) {
            return contentUri.buildUpon().appendPath("unit").appendPath(unitId).
                    build();
        }

        public static Uri buildSearchUri(String query) {
            // appendPath encodes the query, and getPathSegments decodes it, so a query such as "x
            // y" comes back from getSearchTerm as "x y".
            return contentUri.buildUpon().appendPath("search").appendPath(query).
                    build();
        }

        public static String getUnitId(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static String getSearchTerm(Uri uri) {
            return uri.getPathSegments().get(2);
        }
    }

    public abstract static class FlashcardTable {
        public static final Uri contentUri = DatabaseContract.contentUri.buildUpon().
                appendPath("flashcard").build();

        public static Uri buildIdUri(String flashcardId) {
            return contentUri.buildUpon().appendPath(flashcardId).build();
        }

        public static Uri buildUnitUri(String unitId) {
            return contentUri.buildUpon().appendPath("unit").
                    appendPath(unitId).build();
        }

        public static String getFlashcardId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static String getUnitId(Uri uri) {
            return uri.getPathSegments().get(2);
        }
    }

    public abstract static class ConfigTable {
        public static final Uri contentUri = DatabaseContract.contentUri.buildUpon().
                appendPath("config").build();

        public static Uri buildIdUri(String configId) {
            return contentUri.buildUpon().appendPath(configId).build();
        }

        public static Uri buildNameUri(String configName) {
            // Gives config/name/<configName>; getConfigName reads the name from index 2.
            return contentUri.buildUpon().appendPath("name").appendPath(configName).build();
        }

        public static String getConfigName(Uri uri) {
            return uri.getPathSegments().get(2);
        }
    }

    public abstract static class FigureTable {
        public static final Uri contentUri = DatabaseContract.contentUri.buildUpon().
                appendPath("figure").build();

        public static Uri buildIdUri(String figureId) {
            return contentUri.buildUpon().appendPath(figureId).build();
        }

        public static Uri buildNameUri(String figureName) {
            return contentUri.buildUpon().appendPath("name").appendPath(figureName).build();
        }

        public static String getFigureId(Uri uri) {
            // Index 1 is the id on a buildIdUri URI; on a buildNameUri URI it is the literal name.
            return uri.getPathSegments().get(1);
        }

        public static String getFigureName(Uri uri) {
            return uri.getPathSegments().get(2);
        }
    }

    public abstract static class LessonStateTable {
        public static final Uri contentUri = DatabaseContract.contentUri.buildUpon().
                appendPath("lesson_state").build();

        public static Uri buildIdUri(String lessonStateId) {
            return contentUri.buildUpon().appendPath(lessonStateId).build();
        }

        public static String getLessonId(Uri uri) {
            // Reads the segment that buildIdUri appends after lesson_state.
            return uri.getPathSegments().get(1);
        }
    }

    public abstract static class QuestionStateTable {
        public static final Uri contentUri = DatabaseContract.contentUri.buildUpon().
                appendPath("question_state").build();

        public static Uri buildIdUri(String questionStateId) {
            return contentUri.buildUpon().appendPath(questionStateId).build();
        }

        public static Uri buildQuestionUnitUri(String questionId, String unitId) {
            // Gives question_state/<questionId>/<unitId>: question id at index 1, unit id at index
            // 2. A URI from buildIdUri has only two segments, so getUnitId on it throws.
            return contentUri.buildUpon().appendPath(questionId).
                    appendPath(unitId).build();
        }

        public static String getQuestionId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static String getUnitId(Uri uri) {
            return uri.getPathSegments().get(2);
        }
    }

    public abstract static class AnswerStateTable {
        public static final Uri contentUri = DatabaseContract.contentUri.buildUpon().
                appendPath("answer_state").build();

        public static Uri buildIdUri(String answerStateId) {
            return contentUri.buildUpon().appendPath(answerStateId).build();
        }

        public static Uri buildUnitUri(String unitId) {
            // Gives answer_state/unit/<unitId>, with the id at index 2 where getUnitId reads it.
            return contentUri.buildUpon().appendPath("unit").
                    appendPath(unitId).build();
        }

        public static String getUnitId(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static String getAnswerId(Uri uri) {
            // Index 1 is the value given to buildIdUri; on a unit URI it is the literal unit.
            return uri.getPathSegments().get(1);
        }
    }

    public abstract static class FlashcardStateTable {
        public static final Uri contentUri = DatabaseContract.contentUri.buildUpon().
                appendPath("flashcard_state").build();

        public static Uri buildIdUri(String flashcardStateId) {
            return contentUri.buildUpon().appendPath(flashcardStateId).build();
        }
    }

    public abstract static class HighlightStateTable {
        public static final Uri contentUri = DatabaseContract.contentUri.buildUpon().
                appendPath("highlight_state").build();

        public static Uri buildIdUri(String highlightStateId) {
            return contentUri.buildUpon().appendPath(highlightStateId).build();
        }

        public static Uri buildLessonUri(String lessonId) {
            // Gives highlight_state/lesson/<lessonId>; getLessonId reads index 2, while a
            // buildIdUri value sits at index 1.
            return contentUri.buildUpon().appendPath("lesson").
                    appendPath(lessonId).build();
        }

        public static String getLessonId(Uri uri) {
            return uri.getPathSegments().get(2);
        }
    }
}
