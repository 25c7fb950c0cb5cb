/*
 * Writes a ReviewStateEntity into review_states through one INSERT OR REPLACE statement.
 * createQuery supplies the SQL with nine placeholders, and bind fills them from the entity in the
 * same column order. A stored row that clashes on a unique or primary key is deleted and the new
 * one takes its place, so the same call both inserts and updates.
 */
package io.torvoza.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ReviewStateInsertAdapter : EntityInsertAdapter<ReviewStateEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `review_states` (`wordbookId`,`wordId`,`level`,`intervalDays`,`dueDate`,`correctCount`,`wrongCount`,`lastAnsweredAt`,`lastReviewLocalDate`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ReviewStateEntity) {
        statement.bindText(1, entity.wordbookId)
        statement.bindLong(2, entity.wordId.toLong())
        statement.bindLong(3, entity.level.toLong())
        statement.bindLong(4, entity.intervalDays.toLong())
        statement.bindText(5, entity.dueDate)
        statement.bindLong(6, entity.correctCount.toLong())
        statement.bindLong(7, entity.wrongCount.toLong())
        statement.bindLong(8, entity.lastAnsweredAt)
        // A null lastReviewLocalDate is bound as SQL NULL rather than as text.
        val lastReviewLocalDate = entity.lastReviewLocalDate
        if (lastReviewLocalDate == null) {
            statement.bindNull(9)
        } else {
            statement.bindText(9, lastReviewLocalDate)
        }
    }
}
