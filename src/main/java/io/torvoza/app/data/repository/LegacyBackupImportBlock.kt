/*
 * Imports a legacy backup in two passes: it writes each legacy wordbook and its words, then turns
 * legacy wrong-answer records into wrong-state and review-state rows. Book ids come from
 * importedBookIds and non-built-in entry ids come from wordMappings, so the caller must fill both
 * before calling, and getValue throws for a book with no id. The second pass reads the words
 * written by the first, so the two passes must run in this order. importedWrongStates is a shared
 * counter the caller reads after the call.
 */
package io.torvoza.app.data.repository

import io.torvoza.app.data.db.ReviewStateEntity
import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.db.WordbookEntity
import io.torvoza.app.data.db.WrongStateEntity
import io.torvoza.app.data.migration.LegacyBackupImport
import java.time.LocalDate
import kotlin.jvm.internal.Ref

internal suspend fun TorvoZaRepository.importLegacyBackupBlock(
    legacy: LegacyBackupImport,
    importedBookIds: Map<String, String>,
    wordMappings: Map<Pair<String, String>, Pair<String, Int>>,
    importedWrongStates: Ref.IntRef,
) {
    legacy.wordbooks.forEach { book ->
        val destinationId = importedBookIds.getValue(book.sourceWordbookId)
        // Word ids follow entry position starting at 1, so the third entry gets wordId 3; a
        // reimport builds the same list to compare with the stored words.
        val words = book.entries.mapIndexed { index, entry ->
            WordEntity(
                wordbookId = destinationId,
                wordId = index + 1,
                spelling = entry.word,
                phonetic = entry.phonetic,
                meaning = entry.meaning,
                example = entry.example,
            )
        }
        val existingBook = dao.wordbook(destinationId)
        if (existingBook == null) {
            // exportedAt is used as the timestamp only when it is positive, so 0 falls back to the
            // current time.
            dao.insertWordbook(
                WordbookEntity(
                    destinationId,
                    book.name,
                    false,
                    book.archived,
                    true,
                    legacy.exportedAt.takeIf { it > 0L } ?: System.currentTimeMillis(),
                )
            )
            dao.insertWords(words)
        } else if (existingBook.builtIn || dao.allWords(destinationId) != words) {
            // An already imported book whose current contents differ is never overwritten.
            throw IllegalArgumentException("旧版词书《${book.name}》已导入但 Native 内容已变化；为保护现有编辑，本次未覆盖")
        }
    }
    // The built-in book is added so that built-in wrong records can resolve even though it is not
    // among the imported books.
    val validWordbookIds = importedBookIds.values.toMutableSet().apply { add("builtin-cet4") }
    val validWordsByBook = validWordbookIds.associateWith { dao.allWords(it).map { entry -> entry.wordId }.toSet() }
    // A record is dropped when it lacks the id it needs, has no mapping, or names a word id
    // missing from its book; the survivors' times are grouped per word.
    val restoredWrongWords = legacy.wrongRecords.mapNotNull { record ->
        val resolved = if (record.sourceWordbookId == "builtin-cet4") {
            record.builtInWordId?.let { "builtin-cet4" to it }
        } else {
            record.sourceEntryId?.let { wordMappings[record.sourceWordbookId to it] }
        }
        resolved?.takeIf { it.second in validWordsByBook[it.first].orEmpty() }?.let { it to record.occurredAt }
    }.groupBy({ it.first }, { it.second })
    restoredWrongWords.forEach { (word, times) ->
        val first = times.minOrNull() ?: return@forEach
        val last = times.maxOrNull() ?: return@forEach
        // The counts are merged by taking the larger value, not the sum: an existing count of 5
        // plus 3 records stays 5. The first and last times take the wider range, and resolved is
        // set back to false.
        val existing = dao.wrongState(word.first, word.second)
        dao.upsertWrongState(
            WrongStateEntity(
                wordbookId = word.first,
                wordId = word.second,
                wrongCount = maxOf(existing?.wrongCount ?: 0, times.size),
                firstWrongAt = existing?.let { minOf(it.firstWrongAt, first) } ?: first,
                lastWrongAt = maxOf(existing?.lastWrongAt ?: 0L, last),
                resolved = false,
            )
        )
        // A new review state, due today, is created only when none exists, so existing schedules
        // are kept.
        if (dao.reviewState(word.first, word.second) == null) {
            dao.upsertReviewState(
                ReviewStateEntity(
                    wordbookId = word.first,
                    wordId = word.second,
                    level = 0,
                    intervalDays = 1,
                    dueDate = LocalDate.now().toString(),
                    correctCount = 0,
                    wrongCount = times.size,
                    lastAnsweredAt = last,
                    lastReviewLocalDate = null,
                )
            )
        }
        // The counter goes up once per word, not once per record.
        importedWrongStates.element++
    }
}
