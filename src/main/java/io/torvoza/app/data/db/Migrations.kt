/*
 * Upgrades the stored schema one version at a time from 1 to 4, each Migration object running raw
 * SQL for a single step.
 */
package io.torvoza.app.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // study_events is rebuilt instead of altered so that the new NOT NULL attemptId column can
        // get a distinct value for every existing row.
        db.execSQL(
            """
            CREATE TABLE study_events_new (
                eventId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                attemptId TEXT NOT NULL,
                wordbookId TEXT NOT NULL,
                wordId INTEGER NOT NULL,
                answeredAt INTEGER NOT NULL,
                isCorrect INTEGER NOT NULL,
                isNew INTEGER NOT NULL,
                mode TEXT NOT NULL
            )
            """.trimIndent(),
        )
        // Old rows take an attemptId built from their eventId, so eventId 7 becomes
        // 'legacy-event-7' and values stay unique for the unique index below.
        db.execSQL(
            """
            INSERT INTO study_events_new
                (eventId, attemptId, wordbookId, wordId, answeredAt, isCorrect, isNew, mode)
            SELECT
                eventId, 'legacy-event-' || eventId, wordbookId, wordId,
                answeredAt, isCorrect, isNew, mode
            FROM study_events
            """.trimIndent(),
        )
        // Dropping the old table also drops its indexes, so they are recreated after the rename.
        db.execSQL("DROP TABLE study_events")
        db.execSQL("ALTER TABLE study_events_new RENAME TO study_events")
        db.execSQL("CREATE INDEX index_study_events_answeredAt ON study_events(answeredAt)")
        db.execSQL("CREATE INDEX index_study_events_wordbookId_wordId ON study_events(wordbookId, wordId)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_study_events_attemptId ON study_events(attemptId)")
        db.execSQL("ALTER TABLE review_states ADD COLUMN lastReviewLocalDate TEXT")
    }
}

val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite needs a default to add a NOT NULL column, so existing wordbooks become unarchived
        // and task-enabled, with createdAt 0.
        db.execSQL("ALTER TABLE wordbooks ADD COLUMN archived INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE wordbooks ADD COLUMN taskEnabled INTEGER NOT NULL DEFAULT 1")
        db.execSQL("ALTER TABLE wordbooks ADD COLUMN createdAt INTEGER NOT NULL DEFAULT 0")
    }
}

val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Both columns are nullable, so rows that already exist get NULL.
        db.execSQL("ALTER TABLE wrong_states ADD COLUMN resolutionReason TEXT")
        db.execSQL("ALTER TABLE wrong_states ADD COLUMN resolvedAt INTEGER")
    }
}
