/*
 * Drives each main screen of the running app under Robolectric through its visible Chinese labels,
 * then checks both what the screen shows and what the database, settings or files hold afterwards.
 * The private helpers build on the inherited AppTest ones: seeded waits for the home screen and a
 * loaded wordbook list, pick answers the file picker that a click opens, rowClick targets a button
 * on one named wordbook card, and ownBook imports a three-word book and makes it current. The
 * database is shared across tests, so most tests create their own uniquely named books and compare
 * against figures read back from the repository rather than fixed totals.
 */
package io.torvoza.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import io.torvoza.app.data.db.StudyCounts
import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.repository.AnswerAttempt
import io.torvoza.app.data.repository.commitAnswer
import io.torvoza.app.data.repository.WordImportEntry
import io.torvoza.app.data.repository.createWordbook
import io.torvoza.app.data.repository.importWordbook
import io.torvoza.app.domain.study.StudyCandidateType
import io.torvoza.stubs.RemoteServicesProxyStub
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Issue 5: each screen's controls, driven by their texts, run their jobs and the screen shows the result. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ScreensTest : AppTest() {
    /**
     * ISO yyyy-MM-dd form of the local date, the same form the screens print and the repository
     * stores, so it can be spliced into expected texts such as the wrong-word day group and the
     * exported CSV row.
     */
    private val today = LocalDate.now().toString()

    /**
     * Precondition for most tests: the home screen's start button is visible and the ViewModel has
     * loaded at least one wordbook, so later clicks and lookups see the seeded books.
     */
    private fun seeded() {
        waitText("开始学习")
        until { vm.wordbooks.value.isNotEmpty() }
    }

    /**
     * With text, the file in the cache directory is written (replacing any content); with null
     * nothing is written, so an export target can be handed to the picker before the app fills it.
     */
    private fun file(name: String, text: String? = null) = File(app.cacheDir, name).apply { text?.let(::writeText) }

    /** Clicks [control], then answers the system file picker it opened (an [action] intent) with [file]. */
    private fun pick(control: String, action: String, file: File) {
        click(control)
        val shadow = shadowOf(rule.activity)
        // The next activity started for a result after the click; asserting its action proves the
        // control opened the open-document or create-document picker it was meant to.
        val started = shadow.nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        // Delivers RESULT_OK with the file's Uri on the UI thread, as the system picker would;
        // waitForIdle then lets the screen handle the result before the caller looks for notices.
        rule.runOnUiThread { shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        rule.waitForIdle()
    }

    /** Clicks [label] on the wordbook card titled [title]. */
    private fun rowClick(title: String, label: String) {
        waitText(title)
        // Matches a node with the label whose parent also has a child with the title, so only the
        // button inside that card matches; the label alone could match the same button on other
        // cards.
        val button = hasText(label) and hasParent(hasAnyChild(hasText(title)))
        // The card may still be composing or off-screen, so this waits until the combined matcher
        // finds a node, then scrolls to it before clicking.
        until { rule.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(button).performScrollTo().performClick()
        rule.waitForIdle()
    }

    /**
     * Reads the stored summary by exact name; the result is null once the book is deleted, and
     * singleOrNull also gives null if two books share the name.
     */
    private fun book(name: String) = db { allWordbooks() }.singleOrNull { it.name == name }

    /**
     * A fresh wordbook of our own, made current. The database and settings stores are process-wide
     * singletons, so records of this class's earlier tests stay; our own book keeps the figures ours.
     */
    private fun ownBook(name: String): String {
        seeded()
        // Three fixed word pairs give the book known contents; the returned value is the new
        // book's id.
        val id = db { importWordbook(name, listOf("apple" to "苹果", "banana" to "香蕉", "cherry" to "樱桃").map { WordImportEntry(it.first, it.second) }) }
        // Switching goes through the ViewModel, and the wait on its current flag makes later
        // screens and counts refer to this book.
        vm.switchWordbook(id)
        until { vm.wordbooks.value.any { it.id == id && it.current } }
        return id
    }

    /**
     * Formats counts the way the statistics screen prints them, so an expected row can be built
     * from repository figures, e.g. answers 2, correct 1, wrong 1 become "答题 2 · 正确 1 · 错误 1 · …".
     */
    private fun line(c: StudyCounts) = "答题 ${c.answers} · 正确 ${c.correct} · 错误 ${c.wrong} · 新词 ${c.newAnswers} · 复习 ${c.reviewAnswers}"

    /**
     * Walks one user book through every card action, checking after each step both the card text
     * and the stored row by the id read at creation, which shows the rename keeps the same record.
     */
    @Test
    fun wordbookIsCreatedRenamedFilledToggledArchivedRestoredSwitchedAndDeleted() {
        seeded()
        click("词书")
        click("新建词书")
        // The create dialog's only text field is found by its set-text action rather than by a
        // label.
        rule.onNode(hasSetTextAction()).performTextInput("甲书")
        click("创建")
        waitText("甲书")
        val id = book("甲书")!!.id

        rowClick("甲书", "重命名")
        rule.onNode(hasSetTextAction()).performTextReplacement("乙书")
        click("保存")
        waitText("乙书")
        assertEquals(id, book("乙书")?.id)

        rowClick("乙书", "添加单词")
        // The add dialog has two fields in order: spelling first, meaning second.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("zebra")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("斑马")
        click("添加")
        closeNotice("已添加 zebra")
        // After a single add the card summary reads one word with zero learned, due and wrong.
        waitText("1 词 · 已学 0 · 待复习 0 · 错题 0")
        assertEquals(listOf("zebra" to "斑马"), db { dao.allWords(id) }.map { it.spelling to it.meaning })

        // The toggle's label follows the stored taskEnabled flag, so each click is followed by a
        // wait on the stored value before the opposite label is clicked.
        rowClick("乙书", "关闭任务")
        until { book("乙书")?.taskEnabled == false }
        rowClick("乙书", "开启任务")
        until { book("乙书")?.taskEnabled == true }

        // Archiving adds the archived suffix to the card title, and rowClick must then use that
        // suffixed title to find the restore button.
        rowClick("乙书", "归档")
        waitText("乙书（已归档）")
        assertTrue(book("乙书")!!.archived)
        rowClick("乙书（已归档）", "恢复")
        waitText("乙书")
        assertFalse(book("乙书")!!.archived)

        // Switching marks the card current and writes its id to settings; switching back to the
        // seeded CET4 book leaves 乙书 non-current before it is deleted.
        rowClick("乙书", "切换")
        waitText("乙书（当前）")
        until { vm.settings.value.wordbookId == id }
        rowClick("CET4", "切换")
        waitText("CET4（当前）")

        rowClick("乙书", "删除")
        // The confirmation text names what deletion removes; the book is only gone after the
        // confirm button, when both the stored row and the ViewModel list lose the id.
        waitText("《乙书》及其单词、复习和错题记录将被删除，无法恢复。")
        click("确认删除")
        until { book("乙书") == null && vm.wordbooks.value.none { it.id == id } }
        // Gone from the list too: scrolling the whole list does not find it.
        assertTrue(runCatching { waitText("乙书", timeoutMillis = 2_000) }.isFailure)
    }

    /**
     * An empty CSV must raise only a notice with no import preview; a CSV with a header and two
     * rows must be previewed under its file name without extension, imported in row order, and
     * made current both in the list and in settings.
     */
    @Test
    fun csvChosenInThePickerIsPreviewedImportedAndMadeCurrent() {
        seeded()
        click("词书")
        pick("导入文件", Intent.ACTION_OPEN_DOCUMENT, file("empty.csv", ""))
        closeNotice("导入文件为空")
        assertFalse(shows("导入并使用"))
        // The first line is the header, so the two data rows give the count 2 in the preview.
        pick("导入文件", Intent.ACTION_OPEN_DOCUMENT, file("words.csv", "word,meaning\napple,苹果\nbanana,香蕉\n"))
        waitText("《words》共 2 个词，导入后切换为当前词书。")
        click("导入并使用")
        closeNotice("已导入并切换到《words》")
        waitText("words（当前）")
        val current = db { allWordbooks() }.single { it.current }
        // Comparing name and id as one pair checks both that the current book is the import and
        // that settings point at it.
        assertEquals("words" to vm.settings.value.wordbookId, current.name to current.id)
        assertEquals(listOf("apple", "banana"), db { dao.allWords(current.id) }.map { it.spelling })
    }

    /** One wrong answer through the study screen; returns its word. */
    private fun missWord(): WordEntity {
        // Waits for the ViewModel to hold a question, then clicks the first option that differs
        // from the word's meaning, which makes the answer certainly wrong; exiting returns to home
        // before the word is handed back.
        click("开始学习")
        until { vm.study.value.question != null }
        val question = vm.study.value.question!!
        click(question.options.first { it != question.word.meaning })
        click("退出学习")
        waitText("开始学习")
        return question.word
    }

    /**
     * Uses its own book so exactly one wrong record belongs to it, then follows that record
     * through the list, CSV export, dated review, archive as mastered, restore, and archive as too
     * easy.
     */
    @Test
    fun wrongWordIsListedExportedStudiedArchivedAndRestored() {
        val name = "错题书"
        val id = ownBook(name)
        val word = missWord()
        click("错题本")
        // The list row joins spelling and meaning with two spaces; the lines after it show the
        // book with count 1 and the day group with one word.
        waitText("${word.spelling}  ${word.meaning}")
        assertTrue(shows("$name · 错 1 次"))
        assertTrue(shows("$today · 1 个"))

        val out = file("wrong.csv")
        pick("导出错题本", Intent.ACTION_CREATE_DOCUMENT, out)
        closeNotice("错题本已导出")
        // Every field is quoted and the fields are comma-joined: book name, spelling, meaning,
        // wrong count 1 and the date.
        val row = listOf(name, word.spelling, word.meaning, "1", today).joinToString(",") { "\"$it\"" }
        // The export begins with a byte order mark, then a fixed header line, and ends each row
        // with a newline.
        assertEquals("\uFEFFwordbook,word,meaning,wrong_count,last_wrong_date\n$row\n", out.readText())

        // Reviewing a day group starts a session saved with source wrong and that day as target
        // date; its card opens on spelling.
        click("复习 $today")
        waitText("拼写这个单词")
        assertTrue(shows(word.spelling))
        assertEquals(listOf("wrong", today), db { activeStudySession() }!!.let { listOf(it.source, it.targetDate) })
        click("退出学习")

        // Marking mastered empties the list and moves the record to the archive under the reason
        // MASTERED.
        click("已掌握")
        closeNotice("已标记掌握")
        waitText("暂无错题")
        click("已归档")
        val archived = "$name · 已掌握 · $today"
        waitText(archived)
        // Filtered by this book's id because archived records from other tests' books stay in the
        // shared database.
        fun reasons() = db { allArchivedWrong() }.filter { it.wordbookId == id }.map { it.resolutionReason }
        assertEquals(listOf("MASTERED"), reasons())
        // Restoring puts the word back among unresolved wrong words, which lets the too-easy
        // action below archive it again with a different reason.
        click("恢复")
        closeNotice("已恢复到错题本")
        until { !shows(archived) }
        assertEquals(listOf(word.spelling), db { unresolvedWrong(id) }.map { it.spelling })

        // Back leaves the archive for the list, where the restored word's 太简单 button is clicked.
        back()
        click("太简单")
        closeNotice("已标记为太简单")
        waitText("暂无错题")
        assertEquals(listOf("TOO_EASY"), reasons())
    }

    /**
     * Commits one wrong answer to this test's book and one right answer to a second book directly
     * through the repository, then checks the statistics screen per book, across all books, and
     * when paging months.
     */
    @Test
    fun statisticsShowThisBookOrAllBooksPerMonth() {
        val current = ownBook("统计书")
        val other = db { importWordbook("统计另一本", listOf(WordImportEntry("pear", "梨"))) }
        // Answers the first word of a book as a new card; the session id is built from the book
        // id, so the two calls use distinct sessions.
        fun answer(book: String, correct: Boolean) = db {
            val word = dao.allWords(book).first()
            commitAnswer(AnswerAttempt("s-$book", word, StudyCandidateType.NEW, correct, "new_word", System.currentTimeMillis(), today))
        }
        answer(current, correct = false)
        answer(other, correct = true)
        click("统计")
        // Only the wrong answer belongs to the current book, so its row reads one answer, zero
        // correct, one wrong, one new, zero review.
        val one = "答题 1 · 正确 0 · 错误 1 · 新词 1 · 复习 0"
        // Today, this week and this month all contain the single answer; the day row gives
        // accuracy as 0 correct of 1, printed 0%.
        listOf("今日  $one", "本周  $one", "本月  $one", "$today  答题 1 · 错 1 · 正确率 0%").forEach { waitText(it) }

        // Paging to the previous month empties the monthly row and day list while the today row
        // stays; paging forward brings the current month back.
        val month = YearMonth.now()
        click("上个月")
        waitText("${month.minusMonths(1)}")
        waitText("本月暂无学习记录")
        waitText("本月  答题 0 · 正确 0 · 错误 0 · 新词 0 · 复习 0")
        assertTrue(shows("今日  $one"))
        click("下个月")
        waitText("$month")
        waitText("本月  $one")

        // Across all books the figures include records from earlier tests in the shared database,
        // so only lower bounds are asserted and the expected rows are built from the repository's
        // own totals with line().
        click("全部词书")
        val all = db { allWordbooksTodayCounts() }
        assertTrue(all.answers >= 2 && all.correct >= 1)
        waitText("今日  ${line(all)}")
        waitText("本月  ${line(db { allWordbooksMonthStatistics(month) }.counts)}")
    }

    /**
     * Flips the theme away from whatever is stored and raises both daily targets by 5, then checks
     * the stored settings and the home screen's target line.
     */
    @Test
    fun appearanceAndDailyTargetsAreStoredAndTargetsShowOnHome() {
        seeded()
        val before = vm.settings.value
        // Choosing the opposite of the stored mode makes the click a real change from either
        // starting state.
        val (mode, label) = if (before.themeMode == "dark") "light" to "浅色" else "dark" to "深色"
        click("设置")
        click("外观")
        click(label)
        until { db { currentSettings() }.themeMode == mode }
        rule.onNodeWithText(label).assertIsSelected()
        back()
        click("学习偏好")
        // Targets are relative to the stored ones, e.g. 20 and 10 become 25 and 15, so the test
        // holds whatever earlier tests left.
        val (new, review) = before.dailyNewTarget + 5 to before.dailyReviewTarget + 5
        click("新词 +5")
        waitText("每日新词 $new")
        click("复习 +5")
        waitText("每日复习 $review")
        assertEquals(new to review, db { currentSettings() }.let { it.dailyNewTarget to it.dailyReviewTarget })
        back()
        click("首页")
        // Today's counts are read after the changes, and the home line pairs them with the new
        // targets.
        val t = db { todayCounts(before.wordbookId) }
        waitText("新词 ${t.newAnswers}/$new · 复习 ${t.reviewAnswers}/$review · 答对 ${t.correct}/${t.answers}")
    }

    /**
     * Writes a backup through the create-document picker, adds a book after it, rejects an altered
     * copy, then previews and restores the original, after which the book names match the list
     * taken before the backup.
     */
    @Test
    fun backupWrittenToAFileIsPreviewedAndRestored() {
        seeded()
        // Captured before the backup; after the restore the book added later must be gone and
        // names must match in order.
        val books = db { allWordbooks() }
        click("设置")
        click("数据与备份")
        val backup = file("backup.json")
        pick("备份到文件", Intent.ACTION_CREATE_DOCUMENT, backup)
        closeNotice("备份已导出")
        assertTrue(backup.length() > 0)
        // Exists only in the database, not in the backup file, so a successful restore must drop
        // it.
        db { createWordbook("备份后新建") }

        // A changed file fails its integrity check: a notice, no preview.
        pick("从文件恢复", Intent.ACTION_OPEN_DOCUMENT, file("changed.json", backup.readText().replace("\"CET6\"", "\"CET7\"")))
        closeNotice("备份完整性校验失败，文件可能不完整或已被修改")
        assertFalse(shows("确认恢复"))
        pick("从文件恢复", Intent.ACTION_OPEN_DOCUMENT, backup)
        // Expected preview figures: book count and word total from the pre-backup list, study
        // events and unresolved wrong words from the database now, which the empty book added
        // later leaves unchanged.
        val events = db { eventCount() }
        val wrong = db { allUnresolvedWrong() }.size
        waitText("备份预览：${books.size} 本词书 · ${books.sumOf { it.wordCount }} 个词 · $events 条学习记录 · $wrong 个错题（校验通过）")
        click("确认恢复")
        closeNotice("备份恢复完成；提醒已保持关闭，请按需重新开启")
        assertFalse(shows("确认恢复"))
        assertEquals(books.map { it.name }, db { allWordbooks() }.map { it.name })
    }

    /**
     * Picks the same old-format backup twice: the first preview is cancelled and must leave no
     * book, the second is confirmed and must apply the book, its wrong record and its settings.
     */
    @Test
    fun legacyBackupIsPreviewedThenCancelledOrImported() {
        seeded()
        val legacy = file(
            "old.json",
            """{"app":"torvoza","schemaVersion":2,"data":{
            "settings":{"dailyNewWords":33,"themeMode":"dark"},
            "wordbookRegistry":{"currentWordbookId":"old-s"},
            "userWordbooks":{"old-s":{"name":"旧词书","entries":[
              {"wordEntryId":"e1","word":"alpha","meaning":"甲"},{"wordEntryId":"e2","word":"beta","definition":"乙"}]}},
            "wrongHistory":[{"wordbookId":"old-s","wordEntryId":"e2","t":1700000000000},{"wordbookId":"old-s","wordEntryId":"none","t":5}]}}""",
        )
        // The imported book's id is derived from the old key by the repository, so the test asks
        // it rather than writing one out.
        val id = app.container.repository.stableLegacyWordbookId("old-s")
        click("设置")
        click("数据与备份")
        // Figures follow the JSON: one book with two entries, two wrongHistory records of which
        // the one naming entry none matches no entry and is skipped, and two settings keys.
        val preview = "旧版备份预览：1 本词书 · 2 个词 · 1 个错题（跳过 1）· 2 项设置"
        pick("导入旧版备份", Intent.ACTION_OPEN_DOCUMENT, legacy)
        waitText(preview)
        click("取消导入")
        until { !shows(preview) }
        // Cancelling writes nothing, so no book carries the derived id.
        assertTrue(db { allWordbooks() }.none { it.id == id })

        pick("导入旧版备份", Intent.ACTION_OPEN_DOCUMENT, legacy)
        click("确认导入")
        closeNotice("旧版数据已增量导入：1 本词书、2 个词、1 个错题；旧会话/统计/运行日志未导入")
        val settings = db { currentSettings() }
        // dailyNewWords becomes the daily new target, and the old current id becomes the derived
        // one.
        assertEquals(Triple(33, "dark", id), Triple(settings.dailyNewTarget, settings.themeMode, settings.wordbookId))
        // Only beta, entry e2, has a matching wrong record.
        assertEquals(listOf("beta"), db { unresolvedWrong(id) }.map { it.spelling })
    }

    /**
     * Checks the build identity on the about page, then runs the update check against a local
     * server that first reports this build's version code and then a higher one, and once more
     * after the server is closed.
     */
    @Test
    fun aboutShowsTheBuildAndEachUpdateCheckResult() {
        seeded()
        click("设置")
        click("关于")
        waitText("TorvoZa ${BuildIdentity.versionName}（${BuildIdentity.versionCode}）")
        assertTrue(shows("${BuildIdentity.buildType} · ${BuildIdentity.gitCommit.take(7)}"))
        // Waits for any check already running to end, so the results below come from the clicks.
        until { !vm.update.value.checking }
        RemoteServicesProxyStub.install().use { server ->
            click("检查更新")
            waitText("当前已是最新版本")
            // One version code above this build makes the server's build newer, and the screen
            // reports it by the server's version name.
            server.versionCode = BuildIdentity.versionCode + 1
            server.versionName = "9.9.9"
            click("检查更新")
            waitText("发现 9.9.9")
        }
        // The stand-in is gone: nothing listens on the proxy's 127.0.0.1 port now.
        click("检查更新")
        waitText("检查失败：", substring = true)
    }
}
