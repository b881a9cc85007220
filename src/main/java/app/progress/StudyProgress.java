/*
 * Carries the values that AppStore reads from and writes to lesson_state, field for field.
 */
package app.progress;

/**
 * The reading progress of one lesson (a lesson_state row): time read in milliseconds and the
 * percent read.
 */
public class StudyProgress {
    public long lessonId;
    public long readTime;
    public float readPercent;
}
