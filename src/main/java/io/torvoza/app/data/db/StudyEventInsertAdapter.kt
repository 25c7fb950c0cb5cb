/*
 * Binds a StudyEventEntity into an INSERT OR REPLACE on study_events. Unlike the ignore variant, a
 * clashing stored row is deleted and the new row takes its place.
 */
package io.torvoza.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class StudyEventInsertAdapter : EntityInsertAdapter<StudyEventEntity>() {
    /**
     * An eventId of 0 reaches the table as NULL, and every other id reaches it unchanged.
     */
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `study_events` (`eventId`,`attemptId`,`wordbookId`,`wordId`,`answeredAt`,`isCorrect`,`isNew`,`mode`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: StudyEventEntity) {
        statement.bindLong(1, entity.eventId)
        statement.bindText(2, entity.attemptId)
        statement.bindText(3, entity.wordbookId)
        statement.bindLong(4, entity.wordId.toLong())
        statement.bindLong(5, entity.answeredAt)
        statement.bindLong(6, if (entity.isCorrect) 1L else 0L)
        statement.bindLong(7, if (entity.isNew) 1L else 0L)
        statement.bindText(8, entity.mode)
    }
}
