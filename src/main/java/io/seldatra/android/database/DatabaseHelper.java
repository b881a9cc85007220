/*
 * Opens the app's content database, seeding it on first run from a prebuilt copy in the assets and
 * migrating older versions up to 7. The constructor copies the asset when no database file exists,
 * then opens it writable, which lets SQLiteOpenHelper run onUpgrade for an older stored version
 * and then onOpen. Figure import is tracked by a flag in the default SharedPreferences: onUpgrade
 * sets and tries it, and the constructor tries again while the flag stays set. onOpen makes sure a
 * full-text glossary table exists on every open.
 */
package io.seldatra.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import app.res.AppLog;

import app.model.FigureEntity;

import com.google.gson.Gson;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Used both as the file name in the app's database directory and as the asset name under
     * content/ for the first copy.
     */
    private static final String DATABASE_NAME = "seldatra_content.db";
    /**
     * SQLiteOpenHelper compares this with the stored version; a new migration step has to be a new
     * case in onUpgrade, because onUpgrade switches on the old version.
     */
    private static final int DATABASE_VERSION_CURRENT = 7;
    private Context context;

    public static void deleteContentDatabase(Context context) {
        // The next DatabaseHelper construction finds no file and copies the asset again.
        context.deleteDatabase(DATABASE_NAME);
    }

    // Loads figures from the bundled JSON asset when an older database version needs them.
    private void upgradeFiguresIfRequired(SQLiteDatabase db, int version) {
        AppLog.debug("version: %d", version);
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Versions below 5 are those for which onUpgrade creates the figure table. The need is
        // first stored as a flag, and the flag, not the version, decides the import below, so an
        // import that failed is tried again on a later call with any version.
        if (version < 5) {
            AppLog.info("Upgrade is required. Saving prefs.");
            // commit writes synchronously, so the flag is stored before the import starts.
            defaultPrefs.edit().putBoolean("prefs_db_upgrade_figures_required", true).commit();
        }
        boolean upgradeRequired = defaultPrefs.getBoolean("prefs_db_upgrade_figures_required", false);
        AppLog.debug("upgradeRequired: %b", upgradeRequired);
        if (upgradeRequired) {
            try {
                StringBuilder json = new StringBuilder();
                AssetManager assets = context.getAssets();
                InputStream inputStream = assets.open("upgrade/figure.json");
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so one is added back to keep the JSON text as it
                    // was.
                    json.append(line).append("\n");
                }
                reader.close();
                inputStream.close();
                String jsonFigures = json.toString();
                Gson gson = new Gson();
                // Gson fills FigureEntity objects from the JSON array by field name; only id, name
                // and content are written to the table.
                FigureEntity[] figures = gson.fromJson(jsonFigures, FigureEntity[].class);
                AppLog.debug("figures: %d", figures.length);
                for (FigureEntity figureEntity : figures) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("id", figureEntity.id);
                    contentValues.put("name", figureEntity.name);
                    contentValues.put("content", figureEntity.content);
                    // CONFLICT_REPLACE replaces a row that clashes on the id key or the unique
                    // name index, so running the import again after a partial run leaves one row
                    // per figure rather than failing.
                    db.insertWithOnConflict("figure", null, contentValues,
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
                // Cleared only after every figure is written; an exception anywhere before leaves
                // the flag set for the next try.
                defaultPrefs.edit().putBoolean("prefs_db_upgrade_figures_required", false).commit();
                AppLog.info("Upgrading figures is completed.");
            } catch (Exception e) {
                // The error is only logged, so opening the database goes on without the figures.
                AppLog.debug("ERROR Upgrading figures: %s", e);
            }
        }
    }

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION_CURRENT);
        AppLog.trace();
        // Set before getWritableDatabase below, because onUpgrade may call
        // upgradeFiguresIfRequired, which reads preferences and assets through this context.
        this.context = context;
        String path = context.getDatabasePath(DATABASE_NAME).getPath();
        AppLog.debug("Database path: %s", path);
        File file = new File(path);
        boolean exists = file.exists();
        AppLog.debug("Database exists: %b", exists);
        // On first run the prebuilt database is copied from the assets.
        if (!exists) {
            AppLog.info("Setting up database from file.");
            try {
                // Stripping the file name leaves the parent directory, e.g.
                // ".../databases/seldatra_content.db" becomes ".../databases/". mkdirs returns false
                // when the directory already exists, and that is only logged.
                File dir = new File(path.replace(DATABASE_NAME, ""));
                boolean dirCreated = dir.mkdirs();
                AppLog.debug("Directory created: %b", dirCreated);
                boolean fileCreated = file.createNewFile();
                AppLog.debug("File created: %b", fileCreated);
                // The copy runs in 1 KB chunks until read returns -1 at the end of the asset;
                // try-with-resources closes both streams even when a write fails.
                try (InputStream inputStream = context.getAssets().open("content/" + DATABASE_NAME);
                     OutputStream outputStream = new FileOutputStream(path)) {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }
                    outputStream.flush();
                }
                AppLog.info("Database has been copied from assets.");
            } catch (Exception e) {
                AppLog.error("Database copy error: " + e);
                // A partial copy is removed and the error passed on, so that no empty database is
                // opened and the next start copies again.
                file.delete();
                throw new RuntimeException(e);
            }
        }
        // Opening writable runs onUpgrade when the stored version is below 7, then onOpen.
        // Afterwards getVersion gives 7, so the call below only acts on a flag left set by an
        // import that failed earlier.
        SQLiteDatabase db = getWritableDatabase();
        upgradeFiguresIfRequired(db, db.getVersion());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        AppLog.trace();
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        AppLog.trace();
        // With content='glossary' the FTS4 table reads name text from the glossary table instead
        // of holding its own copy; IF NOT EXISTS lets this run on every open without error.
        db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS fts_glossary USING fts4 (content='glossary', "
                + "name)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLog.debug("oldVersion: %d, newVersion: %d", oldVersion, newVersion);
        // Cases fall through so that every step after the old version is applied.
        switch (oldVersion) {
            // From version 1 both state tables are dropped and rebuilt, so any stored question and
            // answer states are lost.
            case 1:
                db.execSQL("DROP TABLE question_state");
                db.execSQL("CREATE TABLE question_state ( "
                        + "  id integer PRIMARY KEY "
                        + "AUTOINCREMENT NOT NULL, "
                        + "  question_id integer NOT NULL, "
                        + "  unit_id integer NOT NULL, "
                        + "  answer_id integer NOT NULL, "
                        + "  time integer NOT NULL, "
                        + "  sort_order integer NOT NULL, "
                        + " FOREIGN KEY (question_id) REFERENCES "
                        + "question (id), "
                        + " FOREIGN KEY (answer_id) REFERENCES "
                        + "answer (id), "
                        + " FOREIGN KEY (unit_id) REFERENCES "
                        + "unit (id)"
                        + ");");
                // The unique index allows at most one state row per question and unit pair.
                db.execSQL("CREATE UNIQUE INDEX index_question_id_unit_id ON "
                        + "question_state ("
                        + "question_id, "
                        + "unit_id);");
                db.execSQL("DROP TABLE answer_state");
                db.execSQL("CREATE TABLE answer_state ( "
                        + "  id integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
                        + "  answer_id integer NOT NULL, "
                        + "  unit_id integer NOT NULL, "
                        + "  sort_order integer NOT NULL, "
                        + "  state text, "
                        + " FOREIGN KEY (answer_id"
                        + ") REFERENCES "
                        + "answer (id), "
                        + " FOREIGN KEY (unit_id"
                        + ") REFERENCES "
                        + "unit (id)"
                        + ");");
                // Likewise one answer state row per answer and unit pair.
                db.execSQL("CREATE UNIQUE INDEX index_answer_id_unit_id ON "
                        + "answer_state ("
                        + "answer_id, "
                        + "unit_id);");
            case 2:
                // SQLite needs a default to add a NOT NULL column to a table that may already hold
                // rows; existing lessons get sort_order 0.
                db.execSQL("ALTER TABLE lesson ADD COLUMN sort_order integer NOT NULL DEFAULT 0;");
            case 3:
                db.execSQL("CREATE TABLE config ( "
                        + "  id integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
                        + "  name text NOT NULL, "
                        + "  content text NOT NULL"
                        + ");");
                // The unique index keeps config names distinct, one row per name.
                db.execSQL("CREATE UNIQUE INDEX index_config_name ON config ("
                        + "name);");
            case 4:
                db.execSQL("CREATE TABLE figure ( "
                        + "  id integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
                        + "  name text NOT NULL, "
                        + "  content text NOT NULL"
                        + ");");
                db.execSQL("CREATE UNIQUE INDEX index_figure_name ON figure ("
                        + "name);");
                // Runs the import right after the figure table exists; every path that reaches
                // this line has oldVersion 1 to 4, which sets the flag first.
                upgradeFiguresIfRequired(db, oldVersion);
            case 5:
                db.execSQL("CREATE TABLE flashcard_state ( "
                        + "  id integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
                        + "  flashcard_id integer NOT NULL, "
                        + "  saved integer NOT NULL, "
                        + " FOREIGN KEY (flashcard_id"
                        + ") REFERENCES "
                        + "flashcard (id"
                        + ")"
                        + ");");
                // One flashcard_state row at most per flashcard.
                db.execSQL("CREATE UNIQUE INDEX index_flaschard_id ON flashcard_state ("
                        + "flashcard_id);");
            case 6:
                db.execSQL("CREATE TABLE highlight_state ( "
                        + "  id integer PRIMARY KEY AUTOINCREMENT NOT NULL, "
                        + "  lesson_id integer NOT NULL, "
                        + "  state text, "
                        + " FOREIGN KEY (lesson_id) REFERENCES "
                        + "lesson (id)"
                        + ");");
                // One highlight_state row at most per lesson; the stored version 7 needs no step,
                // so the switch has no case for it.
                db.execSQL("CREATE UNIQUE INDEX index_hightlight_state_lesson_id ON "
                        + "highlight_state ("
                        + "lesson_id);");
        }
    }
}
