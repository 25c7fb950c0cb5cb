/*
 * Binds a WrongStateEntity into an INSERT OR REPLACE on wrong_states, so one call both creates and
 * overwrites a word's wrong-answer record.
 */
package io.torvoza.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class WrongStateInsertAdapter : EntityInsertAdapter<WrongStateEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `wrong_states` (`wordbookId`,`wordId`,`wrongCount`,`firstWrongAt`,`lastWrongAt`,`resolved`,`resolutionReason`,`resolvedAt`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: WrongStateEntity) {
        statement.bindText(1, entity.wordbookId)
        statement.bindLong(2, entity.wordId.toLong())
        statement.bindLong(3, entity.wrongCount.toLong())
        statement.bindLong(4, entity.firstWrongAt)
        statement.bindLong(5, entity.lastWrongAt)
        statement.bindLong(6, if (entity.resolved) 1L else 0L)
        // restoreWrongState sets resolutionReason and resolvedAt to NULL when reopening an entry.
        // reopenLegacyCorrectedWrongStates matches resolved rows whose resolvedAt is NULL, so a
        // null here must be bound as SQL NULL rather than 0.
        val resolutionReason = entity.resolutionReason
        if (resolutionReason == null) {
            statement.bindNull(7)
        } else {
            statement.bindText(7, resolutionReason)
        }
        val resolvedAt = entity.resolvedAt
        if (resolvedAt == null) {
            statement.bindNull(8)
        } else {
            statement.bindLong(8, resolvedAt)
        }
    }
}
