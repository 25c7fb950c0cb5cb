/*
 * Binds a WordEntity into an INSERT OR REPLACE on words, so writing a word whose key is already
 * stored replaces the old row.
 */
package io.torvoza.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class WordInsertAdapter : EntityInsertAdapter<WordEntity>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `words` (`wordbookId`,`wordId`,`spelling`,`phonetic`,`meaning`,`example`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: WordEntity) {
        statement.bindText(1, entity.wordbookId)
        statement.bindLong(2, entity.wordId.toLong())
        statement.bindText(3, entity.spelling)
        val phonetic = entity.phonetic
        // phonetic and example are optional: null goes in as SQL NULL, and any string goes in as
        // text.
        if (phonetic == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, phonetic)
        }
        statement.bindText(5, entity.meaning)
        val example = entity.example
        if (example == null) {
            statement.bindNull(6)
        } else {
            statement.bindText(6, example)
        }
    }
}
