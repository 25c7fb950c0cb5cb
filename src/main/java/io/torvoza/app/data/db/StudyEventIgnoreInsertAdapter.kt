/*
 * Binds a StudyEventEntity into an INSERT OR IGNORE on study_events. If the new row clashes with a
 * stored row on a unique or primary key, the stored row is kept and the new one is dropped.
 */
package io.torvoza.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class StudyEventIgnoreInsertAdapter : EntityInsertAdapter<StudyEventEntity>() {
    /**
     * nullif(?, 0) stores an eventId of 0 as NULL, while any other value, such as 42, is written
     * as given.
     */
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `study_events` (`eventId`,`attemptId`,`wordbookId`,`wordId`,`answeredAt`,`isCorrect`,`isNew`,`mode`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: StudyEventEntity) {
        statement.bindLong(1, entity.eventId)
        statement.bindText(2, entity.attemptId)
        statement.bindText(3, entity.wordbookId)
        statement.bindLong(4, entity.wordId.toLong())
        statement.bindLong(5, entity.answeredAt)
        // isCorrect and isNew are stored as 1 or 0.
        statement.bindLong(6, if (entity.isCorrect) 1L else 0L)
        statement.bindLong(7, if (entity.isNew) 1L else 0L)
        statement.bindText(8, entity.mode)
    }
}
