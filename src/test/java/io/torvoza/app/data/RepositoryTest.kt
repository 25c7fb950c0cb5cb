/*
 * Exercises the repository taken from the real application container under Robolectric, running
 * its suspend functions through runBlocking and reading results back through summary and the DAO.
 * Covers seeding of the built-in books, the user wordbook lifecycle, the messages of refused
 * inputs, committing answers with duplicate detection and scheduling, a backup round trip,
 * wordbook file parsing and import, and legacy backup import. The init block is declared above the
 * repo property, so the keystore stub is installed before the repository is fetched.
 */
package io.torvoza.app.data

import androidx.test.core.app.ApplicationProvider
import io.torvoza.app.TorvoZaApplication
import io.torvoza.app.data.importer.WordbookImportParser
import io.torvoza.app.data.repository.AnswerAttempt
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.data.repository.WordImportEntry
import io.torvoza.app.data.repository.commitAnswer
import io.torvoza.app.data.repository.createWordbook
import io.torvoza.app.data.repository.deleteWordbook
import io.torvoza.app.data.repository.importLegacyBackup
import io.torvoza.app.data.repository.importWordbook
import io.torvoza.app.data.repository.renameWordbook
import io.torvoza.app.data.repository.restoreBackup
import io.torvoza.app.domain.study.StudyCandidateType
import io.torvoza.stubs.AndroidKeyStoreStub
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data layer through the app's own container (issue 3). */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    init {
        AndroidKeyStoreStub.install()
    }

    /**
     * The application's own container, so the repository has the same database and wiring as the
     * app.
     */
    private val repo = ApplicationProvider.getApplicationContext<TorvoZaApplication>().container.repository

    /**
     * Runs a repository block to completion on the calling thread, so each assertion sees finished
     * writes.
     */
    private fun <T> run(block: suspend TorvoZaRepository.() -> T): T = runBlocking { repo.block() }

    /**
     * Null when no book has that id, as after deletion or before a restore.
     */
    private fun summary(id: String) = run { allWordbooks().singleOrNull { it.id == id } }

    /**
     * Returns the message of whatever the block throws, or null when it completes, so refusals are
     * compared by their text.
     */
    private fun message(block: suspend TorvoZaRepository.() -> Unit): String? =
        runCatching { run(block) }.exceptionOrNull()?.message

    /**
     * Meanings are derived from spellings, e.g. apple gets 释义apple; every such book is named 测试,
     * so tests tell books apart by id.
     */
    private fun newBook(vararg words: String): String =
        run { importWordbook("测试", words.map { WordImportEntry(it, "释义$it") }) }

    @Test
    fun freshStartSeedsCet4AndCet6() {
        run { ensureSeed() }
        // The built-in ids are fixed; 2000 and 5371 are the word counts of the seeded lists.
        assertEquals(2000, summary("builtin-cet4")?.wordCount)
        assertEquals(5371, summary("builtin-cet6")?.wordCount)
        assertEquals(listOf("CET4", "CET6"), listOf("builtin-cet4", "builtin-cet6").map { summary(it)?.name })
    }

    @Test
    fun wordbookIsCreatedRenamedFilledSwitchedArchivedRestoredAndDeleted() {
        // Leading and trailing spaces are trimmed from the name.
        val id = run { createWordbook("  我的词书 ") }
        assertEquals("我的词书", summary(id)?.name)
        run { renameWordbook(id, "新名字") }
        // Spellings are trimmed too, and word ids count from 1 in insertion order.
        run { addWord(id, WordImportEntry(" apple ", "苹果")); addWord(id, WordImportEntry("pear", "梨")) }
        assertEquals(listOf("apple" to 1, "pear" to 2), run { dao.allWords(id) }.map { it.spelling to it.wordId })
        run { switchWordbook(id) }
        assertEquals(true to "新名字", summary(id)?.let { it.current to it.name })
        run { archiveWordbook(id) }
        assertEquals(true, summary(id)?.archived)
        run { restoreWordbook(id) }
        assertEquals(false, summary(id)?.archived)
        // Deleting also removes the book's words.
        run { deleteWordbook(id) }
        assertNull(summary(id))
        assertTrue(run { dao.allWords(id) }.isEmpty())
    }

    @Test
    fun wrongInputsGiveTheCodesOwnMessages() {
        // Seeding makes builtin-cet4 exist for the two built-in refusals below.
        run { ensureSeed() }
        val id = newBook("apple")
        assertEquals("词书名称不能为空", message { createWordbook("   ") })
        assertEquals("词书名称不能为空", message { renameWordbook(id, " ") })
        // The duplicate check ignores letter case, and the message quotes the spelling as given,
        // e.g. APPLE against the stored apple.
        assertEquals("词书已包含：APPLE", message { addWord(id, WordImportEntry("APPLE", "苹果")) })
        // Within one import, the second spelling that differs only in case is the one reported.
        assertEquals("词书包含重复单词：Apple", message {
            importWordbook("书", listOf(WordImportEntry("apple", "a"), WordImportEntry("Apple", "b")))
        })
        assertEquals("内置词书不能重命名", message { renameWordbook("builtin-cet4", "x") })
        assertEquals("内置词书不能删除", message { deleteWordbook("builtin-cet4") })
        // A JSON whose schema field is another value is refused as not being this app's backup.
        assertEquals("不是 TorvoZa Native 备份", message { restoreBackup("{\"schema\":\"other\"}") })
        // A refused backup touches nothing.
        assertEquals(1, summary(id)?.wordCount)
    }

    @Test
    fun committedAnswerShowsInTodaysCountsScheduleAndWrongBook() {
        // One wrong new-card answer to apple, committed twice: counted once, scheduled for
        // tomorrow at level 0 with a one-day interval, listed once as wrong, and counted as
        // learned.
        val id = newBook("apple", "pear")
        val word = run { dao.allWords(id) }.first()
        val today = LocalDate.now()
        // The fourth argument false marks the answer wrong; the id a-$id identifies the attempt
        // for duplicate detection.
        val attempt = AnswerAttempt("a-$id", word, StudyCandidateType.NEW, false, "learn", System.currentTimeMillis(), today.toString())
        assertEquals(false, run { commitAnswer(attempt) }.duplicate)
        // The same attempt again is recognised and counted once.
        assertEquals(true, run { commitAnswer(attempt) }.duplicate)
        val counts = run { todayCounts(id) }
        assertEquals(listOf(1, 0, 1, 1), listOf(counts.answers, counts.correct, counts.wrong, counts.newAnswers))
        val state = run { dao.reviewState(id, word.wordId) }
        assertEquals(Triple(0, 1, today.plusDays(1).toString()), state?.let { Triple(it.level, it.intervalDays, it.dueDate) })
        assertEquals(listOf("apple" to 1), run { unresolvedWrong(id) }.map { it.spelling to it.wrongCount })
        assertEquals(1 to 1, summary(id)?.let { it.wrongCount to it.learnedCount })
        // Answered today, so only the other word is offered as new.
        assertEquals(listOf("pear" to StudyCandidateType.NEW), run { dailyStudyCandidates(id, 10, 10) }.map { it.word.spelling to it.type })
        // A second answer is stored as an event of its own.
        val other = run { dao.allWords(id) }.last()
        run { commitAnswer(AnswerAttempt("a2-$id", other, StudyCandidateType.NEW, true, "learn", System.currentTimeMillis(), today.toString())) }
        // A distinct attempt id is no duplicate, so totals rise to 2 answers with 1 correct.
        assertEquals(2 to 1, run { todayCounts(id) }.let { it.answers to it.correct })
    }

    @Test
    fun backupRestoresIntoAnEmptiedApp() {
        // Backup round trip: a wrong answer, a current book and a new-words target of 42 are
        // saved, the database is cleared and settings changed, and the restore must bring all
        // three back.
        val id = newBook("apple", "pear")
        val word = run { dao.allWords(id) }.last()
        run {
            commitAnswer(AnswerAttempt("b-$id", word, StudyCandidateType.NEW, false, "learn", System.currentTimeMillis(), LocalDate.now().toString()))
            switchWordbook(id)
            setDailyNewTarget(42)
        }
        val raw = run { createBackup() }
        // clearAllTables is run on Dispatchers.IO; settings are then moved away so the restore has
        // to set them back.
        run { withContext(Dispatchers.IO) { database.clearAllTables() }; setDailyNewTarget(5); switchWordbook("builtin-cet4") }
        assertNull(summary(id))

        run { restoreBackup(raw) }
        assertEquals(listOf("apple", "pear"), run { dao.allWords(id) }.map { it.spelling })
        assertEquals(listOf("pear"), run { unresolvedWrong(id) }.map { it.spelling })
        // The restored answer was committed today, so it appears in today's counts.
        assertEquals(1, run { todayCounts(id) }.answers)
        val settings = run { currentSettings() }
        assertEquals(42 to id, settings.dailyNewTarget to settings.wordbookId)
        // The seed is put back for built-ins the backup lacked.
        assertEquals(2000, summary("builtin-cet4")?.wordCount)
    }

    @Test
    fun csvJsonAndTxtWordbookFilesImport() {
        // The same two words in three formats: CSV with columns in reverse order and a quoted
        // meaning holding a comma, JSON with a name field, and TXT with one tab-separated and one
        // pipe-separated line carrying a third field; names come from the file name without
        // extension, or from the JSON name.
        val files = mapOf(
            "四级.csv" to "meaning,word\n苹果,apple\n\"梨,水果\",pear\n",
            "x.json" to """{"name":"JSON 书","entries":[{"word":"apple","meaning":"苹果"},{"word":"pear","meaning":"梨,水果"}]}""",
            "六级.txt" to "apple\t苹果\npear|梨,水果|/peə/\n",
        )
        val imported = files.map { (file, text) ->
            val parsed = WordbookImportParser.parse(text, file)
            val id = run { importWordbook(parsed.name, parsed.entries) }
            summary(id)?.name to run { dao.allWords(id) }.map { it.spelling to it.meaning }
        }
        val words = listOf("apple" to "苹果", "pear" to "梨,水果")
        // The pipe line's third field enters neither spelling nor meaning.
        assertEquals(listOf("四级" to words, "JSON 书" to words, "六级" to words), imported)
    }

    @Test
    fun legacyBackupImports() {
        // Two wrongHistory records: e2 exists and none matches no entry, so one wrong state is
        // imported; the two settings keys give settingsImported 2.
        val raw = """{"app":"torvoza","schemaVersion":2,"data":{
            "settings":{"dailyNewWords":33,"themeMode":"dark"},
            "wordbookRegistry":{"currentWordbookId":"old-1"},
            "userWordbooks":{"old-1":{"name":"旧词书","entries":[
              {"wordEntryId":"e1","word":"alpha","meaning":"甲"},{"wordEntryId":"e2","word":"beta","definition":"乙"}]}},
            "wrongHistory":[{"wordbookId":"old-1","wordEntryId":"e2","t":1700000000000},{"wordbookId":"old-1","wordEntryId":"none","t":5}]}}"""
        val result = run { importLegacyBackup(raw) }
        assertEquals(listOf(1, 2, 1, 2), with(result) { listOf(wordbooksImported, wordsImported, wrongStatesImported, settingsImported) })
        // The book id is derived from the old key old-1.
        val id = repo.stableLegacyWordbookId("old-1")
        // beta had a definition field instead of meaning, and it is imported as the meaning.
        assertEquals(listOf("alpha" to "甲", "beta" to "乙"), run { dao.allWords(id) }.map { it.spelling to it.meaning })
        assertEquals(listOf("beta"), run { unresolvedWrong(id) }.map { it.spelling })
        val settings = run { currentSettings() }
        assertEquals(Triple(33, "dark", id), Triple(settings.dailyNewTarget, settings.themeMode, settings.wordbookId))
        // Importing again finds the same book; once it was edited, the import refuses to overwrite it.
        assertEquals(1, run { importLegacyBackup(raw) }.wordbooksImported)
        run { addWord(id, WordImportEntry("gamma", "丙")) }
        assertEquals("旧版词书《旧词书》已导入但 Native 内容已变化；为保护现有编辑，本次未覆盖", message { importLegacyBackup(raw) })
    }
}
