/*
 * Inserts a custom, non-built-in wordbook stamped with the current time, then its words, without
 * opening a transaction itself.
 */
package io.torvoza.app.data.repository

import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.db.WordbookEntity

internal suspend fun insertWordbookAndWords(
    repository: TorvoZaRepository,
    wordbookId: String,
    cleanName: String,
    words: List<WordEntity>,
) {
    repository.dao.insertWordbook(
        WordbookEntity(
            id = wordbookId,
            name = cleanName,
            builtIn = false,
            createdAt = System.currentTimeMillis(),
        ),
    )
    repository.dao.insertWords(words)
}
