/*
 * Imports a legacy backup string by decoding it and mapping each source wordbook to a repository
 * id and each entry to its target wordbook and position. Wordbook, word and wrong-word writes go
 * through importLegacyBackupBlock inside one Room transaction, which receives both maps and a
 * shared counter. Settings present in the backup, the current wordbook choice and the
 * study-session reset are applied afterwards. The returned counts come from the decoded data plus
 * that counter.
 */
package io.torvoza.app.data.repository

import androidx.room.withTransaction
import io.torvoza.app.data.migration.LegacyBackupCodec
import kotlin.jvm.internal.Ref

suspend fun TorvoZaRepository.importLegacyBackup(raw: String): LegacyImportResult = importLegacyBackupBody(raw, this)

private suspend fun importLegacyBackupBody(raw: String, repository: TorvoZaRepository): LegacyImportResult {
        val decoded = LegacyBackupCodec.decode(raw)
        // associate keeps the last pair if a source wordbook id repeats.
        val wordbookMap = decoded.wordbooks.associate { wordbook ->
            wordbook.sourceWordbookId to repository.stableLegacyWordbookId(wordbook.sourceWordbookId)
        }
        // (source wordbook id, source entry id) -> (target wordbook id, 1-based word order)
        val wordMap = decoded.wordbooks.flatMap { wordbook ->
            val targetWordbookId = wordbookMap.getValue(wordbook.sourceWordbookId)
            // Positions are 1-based, so the third entry of a wordbook maps to order 3; toMap keeps
            // the last pair for a duplicate (wordbook, entry) key.
            wordbook.entries.mapIndexed { index, entry ->
                (wordbook.sourceWordbookId to entry.sourceEntryId) to (targetWordbookId to index + 1)
            }
        }.toMap()
        // A mutable holder lets the transaction block update a count that is read into the result
        // after the block returns.
        val importedWrongStates = Ref.IntRef()
        // Wordbook, word and wrong-word writes commit or roll back together; the settings writes
        // below run outside this transaction and are not undone if it fails.
        repository.database.withTransaction {
            repository.importLegacyBackupBlock(decoded, wordbookMap, wordMap, importedWrongStates)
        }
        var importedSettings = 0
        decoded.settings.dailyNewTarget?.let {
            repository.settings.setDailyNewTarget(it)
            importedSettings += 1
        }
        decoded.settings.autoplayPronunciation?.let {
            repository.settings.setAutoplay(it)
            importedSettings += 1
        }
        // A missing rate or pitch falls back to the current value. For example, a backup with only
        // rate 1.2 sets rate 1.2, keeps the current pitch and counts 1.
        if (decoded.settings.pronunciationRate != null || decoded.settings.pronunciationPitch != null) {
            val current = repository.currentSettings()
            repository.settings.setPronunciation(
                decoded.settings.pronunciationRate ?: current.pronunciationRate,
                decoded.settings.pronunciationPitch ?: current.pronunciationPitch,
            )
            importedSettings += listOf(decoded.settings.pronunciationRate, decoded.settings.pronunciationPitch).count { it != null }
        }
        decoded.settings.themeMode?.let {
            repository.settings.setThemeMode(it)
            importedSettings += 1
        }
        // The built-in wordbook keeps its id; other wordbooks are looked up in the imported mapping.
        val currentWordbookId = if (decoded.currentSourceWordbookId == "builtin-cet4") {
            "builtin-cet4"
        } else {
            decoded.currentSourceWordbookId?.let { wordbookMap[it] }
        }
        // The setting only changes if the chosen wordbook exists and is not archived.
        currentWordbookId
            ?.takeIf { repository.dao.wordbook(it)?.archived == false }
            ?.let { repository.settings.setWordbookId(it) }
        // This runs even when no wordbook was selected.
        repository.settings.clearActiveStudySession()
        // Wordbook and word totals are counted from the decoded backup, not from rows written.
        return LegacyImportResult(
            decoded.wordbooks.size,
            decoded.wordbooks.sumOf { it.entries.size },
            importedWrongStates.element,
            importedSettings,
            decoded.ignoredSections,
        )
    }
