/*
 * Validates and normalizes the imported entries into WordEntity rows under a new random wordbook
 * id. It then writes the wordbook and its words in one database transaction and returns that id.
 */
package io.torvoza.app.data.repository

import androidx.room.withTransaction
import io.torvoza.app.data.db.WordEntity
import java.util.Locale
import java.util.UUID

suspend fun TorvoZaRepository.importWordbook(
    name: String,
    entries: List<WordImportEntry>,
): String {
    require(name.trim().isNotEmpty()) { "词书名称不能为空" }
    require(entries.isNotEmpty()) { "词书至少需要一个词条" }

    val wordbookId = "import-${UUID.randomUUID()}"
    val seenWords = mutableSetOf<String>()
    // Word ids are 1-based list positions, so the first entry gets wordId 1. Duplicates are
    // matched case-insensitively, so "Apple" after "apple" fails.
    val entities = entries.mapIndexed { index, entry ->
        val word = normalize(entry.word).trim()
        val meaning = normalize(entry.meaning).trim()
        require(word.isNotEmpty() && meaning.isNotEmpty()) { "词条不能为空" }
        val key = word.lowercase(Locale.ROOT)
        require(seenWords.add(key)) { "词书包含重复单词：$word" }
        WordEntity(
            wordbookId = wordbookId,
            wordId = index + 1,
            spelling = word,
            phonetic = entry.phonetic?.let(::normalize)?.trim()?.takeIf { it.isNotEmpty() },
            meaning = meaning,
            example = entry.example?.let(::normalize)?.trim()?.takeIf { it.isNotEmpty() },
        )
    }

    // Every entry is validated before the transaction begins, so an invalid or duplicate entry
    // throws before anything is written.
    database.withTransaction {
        insertWordbookAndWords(
            repository = this,
            wordbookId = wordbookId,
            cleanName = name.trim(),
            words = entities,
        )
    }
    return wordbookId
}
