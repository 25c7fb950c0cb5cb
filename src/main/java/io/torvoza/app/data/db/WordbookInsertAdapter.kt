/*
 * Binds a WordbookEntity into an INSERT OR REPLACE on wordbooks, with createdAt stored as a raw
 * number.
 */
package io.torvoza.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class WordbookInsertAdapter : EntityInsertAdapter<WordbookEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `wordbooks` (`id`,`name`,`builtIn`,`archived`,`taskEnabled`,`createdAt`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: WordbookEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        // builtIn, archived and taskEnabled are stored as 1 or 0, the values the DAO queries
        // compare against.
        statement.bindLong(3, if (entity.builtIn) 1L else 0L)
        statement.bindLong(4, if (entity.archived) 1L else 0L)
        statement.bindLong(5, if (entity.taskEnabled) 1L else 0L)
        statement.bindLong(6, entity.createdAt)
    }
}
