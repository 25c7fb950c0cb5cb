/*
 * Pins the rules that scheduling, daily selection, wordbook import and backup decoding must keep,
 * by calling each object with small inputs and comparing exact results or exact error messages.
 * Words come from the w/ws helpers, so ids double as spelling and meaning suffixes, and failures
 * are compared through message, which turns a thrown exception into its text. The tests share no
 * state beyond the fixed backup fixture.
 */
package io.torvoza.app.domain

import io.torvoza.app.data.backup.NativeBackup
import io.torvoza.app.data.backup.NativeBackupCodec
import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.db.WordbookEntity
import io.torvoza.app.data.db.WrongStateEntity
import io.torvoza.app.data.importer.WordbookImportParser
import io.torvoza.app.data.migration.LegacyBackupCodec
import io.torvoza.app.data.settings.TorvoZaSettings
import io.torvoza.app.domain.study.DailyStudyLimits
import io.torvoza.app.domain.study.DailyStudyQuota
import io.torvoza.app.domain.study.LowEnergySelectionPolicy
import io.torvoza.app.domain.study.ReviewDecision
import io.torvoza.app.domain.study.ReviewScheduler
import io.torvoza.app.domain.study.StableNewOrder
import io.torvoza.app.domain.study.StudyCandidate
import io.torvoza.app.domain.study.StudyCandidateType.NEW
import io.torvoza.app.domain.study.StudyCandidateType.REVIEW
import io.torvoza.app.domain.study.StudySelectionPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** The rules the study, import and backup jobs rest on. */
class RulesTest {
    /**
     * Every word sits in wordbook "b" with spelling w<id> and meaning m<id>; the backup test
     * relies on "m2" appearing in the encoded text.
     */
    private fun w(id: Int) = WordEntity("b", id, "w$id", null, "m$id", null)
    private fun ws(vararg ids: Int) = ids.map(::w)
    /**
     * Pairs each id with its candidate type, so order and REVIEW/NEW are checked together.
     */
    private fun List<StudyCandidate>.ids() = map { it.word.wordId to it.type }
    /**
     * Yields null when the block returns normally, so an expected message also proves that
     * something was thrown.
     */
    private fun message(block: () -> Any?): String? = runCatching(block).exceptionOrNull()?.message

    @Test
    fun correctAnswersClimbTheIntervalsUpToTheTop() {
        assertEquals(ReviewDecision(0, 1), ReviewScheduler.afterAnswer(null, true))
        assertEquals(ReviewDecision(1, 3), ReviewScheduler.afterAnswer(0, true))
        // From level 4 a correct answer reaches level 5 with 60 days; at level 5 it stays there,
        // so 5 is the cap.
        assertEquals(ReviewDecision(5, 60), ReviewScheduler.afterAnswer(4, true))
        assertEquals(ReviewDecision(5, 60), ReviewScheduler.afterAnswer(5, true))
    }

    @Test
    fun wrongAnswerDropsTwoLevelsAndComesBackTomorrow() {
        assertEquals(ReviewDecision(2, 1), ReviewScheduler.afterAnswer(4, false))
        // From level 1, dropping two levels would give -1, so the level is floored at 0.
        assertEquals(ReviewDecision(0, 1), ReviewScheduler.afterAnswer(1, false))
        assertEquals(ReviewDecision(0, 1), ReviewScheduler.afterAnswer(null, false, alreadySettledToday = true))
    }

    @Test
    fun secondCorrectAnswerOnTheSameDayKeepsTheLevel() {
        assertEquals(ReviewDecision(2, 7), ReviewScheduler.afterAnswer(2, true, alreadySettledToday = true))
    }

    @Test
    fun selectionTakesReviewsFirstThenNewWithinEachLimit() {
        val picked = StudySelectionPolicy.select(ws(1, 2, 3), ws(4, 5, 6), reviewLimit = 2, newLimit = 1)
        assertEquals(listOf(1 to REVIEW, 2 to REVIEW, 4 to NEW), picked.ids())
        // A negative review limit takes no reviews but still lets new words through.
        assertEquals(listOf(4 to NEW), StudySelectionPolicy.select(ws(1), ws(4), reviewLimit = -1, newLimit = 1).ids())
        assertEquals(emptyList<Any>(), StudySelectionPolicy.select(ws(1), ws(4), reviewLimit = 0, newLimit = 0))
    }

    @Test
    fun excludedWordsUseNoLimitAndAReviewWinsOverTheSameNewWord() {
        // Word 1 is excluded without using the review slot, so word 2 fills it; word 2 is then not
        // offered again as new, leaving word 3.
        val picked = StudySelectionPolicy.select(ws(1, 2), ws(2, 3), reviewLimit = 1, newLimit = 2, excludedWordIds = setOf(1))
        assertEquals(listOf(2 to REVIEW, 3 to NEW), picked.ids())
    }

    @Test
    fun quotaSubtractsTodaysWorkAndNeverGoesNegative() {
        // The expected values fit 20 minus 25 clamped to 0 for review and 10 minus 3 = 7 for new.
        assertEquals(DailyStudyLimits(review = 0, new = 7), DailyStudyQuota.remaining(20, 10, 25, 3))
        assertEquals(8, DailyStudyQuota.effectiveReviewTarget(3, 10, 8))
        assertEquals(2, DailyStudyQuota.effectiveReviewTarget(-4, 2, 5))
    }

    @Test
    fun newOrderIsShuffledButFixedPerWordbook() {
        val words = ws(*IntArray(30) { it + 1 })
        val order = StableNewOrder.order(words, "book-a").map { it.wordId }
        // Reversing the input must not change the result, so the order depends only on the words
        // and the wordbook id.
        assertEquals(order, StableNewOrder.order(words.reversed(), "book-a").map { it.wordId })
        assertEquals(words.map { it.wordId }.toSet(), order.toSet())
        // With 30 words, an unshuffled result is taken as a failure.
        assertNotEquals(words.map { it.wordId }, order)
        assertNotEquals(order, StableNewOrder.order(words, "book-b").map { it.wordId })
    }

    @Test
    fun lowEnergyPutsWrongWordsFirstOnceEachAndRotatesWithProgress() {
        // Wrong word 2 is not repeated from the second list, and the default limit gives three
        // words.
        assertEquals(listOf(1, 2, 3), LowEnergySelectionPolicy.select(ws(1, 2), ws(2, 3, 4)).map { it.word.wordId })
        assertEquals(listOf(3, 4, 5), LowEnergySelectionPolicy.select(ws(1, 2), ws(3, 4, 5), completedCount = 7).map { it.word.wordId })
        // The expected ids fit the deduplicated five-word list [1..5] rotated by completedCount
        // mod 5: 7 starts at index 2 and 4 starts at index 4, wrapping to 1 and 2.
        assertEquals(listOf(5, 1, 2), LowEnergySelectionPolicy.select(ws(1, 2), ws(3, 4, 5), completedCount = 4).map { it.word.wordId })
        // With no other words, only the wrong word comes back, typed as REVIEW.
        assertEquals(listOf(1 to REVIEW), LowEnergySelectionPolicy.select(ws(1), emptyList()).ids())
        assertEquals(emptyList<Any>(), LowEnergySelectionPolicy.select(ws(1), ws(2), limit = 0))
    }

    @Test
    fun importRefusesEmptyFilesAndOtherFormats() {
        // A byte order mark plus whitespace counts as an empty file.
        assertEquals("导入文件为空", message { WordbookImportParser.parse("\uFEFF \n", "a.csv") })
        assertEquals("仅支持 CSV、JSON 或 TXT", message { WordbookImportParser.parse("a,b", "a.xlsx") })
    }

    @Test
    fun importNamesTheCsvLineThatIsWrong() {
        assertEquals("CSV 第 2 行：引号未闭合", message { WordbookImportParser.parse("word,meaning\n\"apple,苹果", "a.csv") })
        assertEquals("CSV 第 3 行：英文单词为空", message { WordbookImportParser.parse("a,甲\n\n,乙", "a.csv") })
        assertEquals("CSV 第 1 行：中文释义为空", message { WordbookImportParser.parse("a,\nb,乙", "a.csv") })
        // The full-width ＡＰＰＬＥ matches Apple, so duplicates ignore case and character width; the
        // message keeps the first spelling and names both lines.
        assertEquals("CSV 重复单词“Apple”：第 1 行、第 3 行", message {
            WordbookImportParser.parse("Apple,苹果\npear,梨\nＡＰＰＬＥ,苹果", "a.csv")
        })
    }

    @Test
    fun importNamesTheTxtAndJsonEntryThatIsWrong() {
        assertEquals("TXT 第 2 行：请使用制表符或 | 分隔单词与释义", message { WordbookImportParser.parse("a|甲\nb 乙", "a.txt") })
        assertEquals("JSON entries：应为数组", message { WordbookImportParser.parse("""{"entries":{}}""", "a.json") })
        // JSON entries are counted from 1, so the number in position two is entry 2.
        assertEquals("JSON 第 2 个词条：应为对象", message { WordbookImportParser.parse("""[{"word":"a","meaning":"甲"},1]""", "a.json") })
        assertEquals("JSON 第 1 个词条：英文单词为空", message { WordbookImportParser.parse("""[{"meaning":"甲"}]""", "a.json") })
    }

    /**
     * Holds one record of each kind that the codec must carry through unchanged, including a
     * settings object and a wrong-state entry.
     */
    private val backup = NativeBackup(
        exportedAt = 1_700_000_000_000,
        settings = TorvoZaSettings(dailyNewTarget = 30, wordbookId = "b", themeMode = "dark"),
        wordbooks = listOf(WordbookEntity("b", "书", builtIn = false, createdAt = 5)),
        words = ws(1, 2),
        studyEvents = emptyList(),
        reviewStates = emptyList(),
        wrongStates = listOf(WrongStateEntity("b", 2, 1, 10, 20, false)),
    )

    @Test
    fun backupRoundTripsAndRefusesATamperedFile() {
        val raw = NativeBackupCodec.encode(backup)
        assertEquals(backup, NativeBackupCodec.decode(raw))
        assertEquals(true, NativeBackupCodec.preview(raw).integrityVerified)
        // Changing one meaning without updating the digest must fail the integrity check.
        assertEquals("备份完整性校验失败，文件可能不完整或已被修改", message { NativeBackupCodec.decode(raw.replace("\"m2\"", "\"m3\"")) })
        // A digest of "00" has the wrong form, which gives a different message than a digest that
        // simply does not match.
        val badDigest = raw.replace(Regex("\"payloadSha256\": \"[0-9A-F]+\""), "\"payloadSha256\": \"00\"")
        assertEquals("备份完整性校验值无效", message { NativeBackupCodec.decode(badDigest) })
    }

    @Test
    fun backupRefusesOtherFilesAndBrokenRecords() {
        assertEquals("不是 TorvoZa Native 备份", message { NativeBackupCodec.decode("""{"schema":"x"}""") })
        assertEquals("不支持的备份版本", message { NativeBackupCodec.decode("""{"schema":"torvoza-native-backup","schemaVersion":3}""") })
        fun v1(words: String) = """{"schema":"torvoza-native-backup","schemaVersion":1,"settings":{},
            "wordbooks":[{"id":"b","name":"书"}],"words":$words,"studyEvents":[],"reviewStates":[],"wrongStates":[]}"""
        val word = """{"wordbookId":"b","wordId":1,"spelling":"a","meaning":"甲"}"""
        assertEquals("备份包含重复词条 ID", message { NativeBackupCodec.decode(v1("[$word,$word]")) })
        // A word that points at wordbook "zz", which the file does not list, is rejected.
        assertEquals("备份包含无效词条", message { NativeBackupCodec.decode(v1("[${word.replace("\"b\"", "\"zz\"")}]")) })
        // A version 1 file without a digest still previews, but with integrityVerified false.
        assertEquals(false, NativeBackupCodec.preview(v1("[$word]")).integrityVerified)
    }

    private fun legacy(data: String, schema: Int = 2) = """{"app":"torvoza","schemaVersion":$schema,"data":$data}"""

    @Test
    fun legacyBackupRefusesMalformedInput() {
        assertEquals("不是旧版 TorvoZa 备份", message { LegacyBackupCodec.decode("""{"app":"other"}""") })
        assertEquals("仅支持旧版 TorvoZa 备份 v1/v2", message { LegacyBackupCodec.decode(legacy("{}", schema = 3)) })
        assertEquals("旧版备份缺少 data", message { LegacyBackupCodec.decode("""{"app":"torvoza","schemaVersion":1}""") })
        assertEquals("旧版用户词书身份无效", message { LegacyBackupCodec.decode(legacy("""{"userWordbooks":{"builtin-cet4":{}}}""")) })
        assertEquals("旧版词书《书》缺少 entries", message { LegacyBackupCodec.decode(legacy("""{"userWordbooks":{"u":{"name":"书"}}}""")) })
        val dup = """{"userWordbooks":{"u":{"name":"书","entries":[{"word":"apple","meaning":"甲"},{"word":"Apple","meaning":"乙"}]}}}"""
        assertEquals("旧版词书《书》包含重复单词：Apple", message { LegacyBackupCodec.decode(legacy(dup)) })
    }

    @Test
    fun legacyBackupSkipsBadWrongRecordsAndClampsSettings() {
        val preview = LegacyBackupCodec.preview(
            legacy("""{"settings":{"dailyNewWords":2000},"wrongHistory":[{"wordId":7,"date":"2024-03-01"},{"wordId":8},"x",{"wordbookId":"gone","wordEntryId":"e","t":9}]}"""),
        )
        // Only the record with a word id and a date counts; the other three are skipped, and one
        // settings field is read.
        assertEquals(listOf(1, 3, 1), listOf(preview.wrongRecords, preview.skippedWrongRecords, preview.settingsFields))
        // A daily new-word count of 2000 is clamped to 1000.
        assertEquals(1000, LegacyBackupCodec.decode(legacy("""{"settings":{"dailyNewWords":2000}}""")).settings.dailyNewTarget)
    }
}
