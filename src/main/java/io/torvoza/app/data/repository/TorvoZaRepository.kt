/*
 * Gathers every read and write the screens need behind one class: words, wordbooks, study events
 * and wrong states go through the Room dao, while settings and the in-progress study session go
 * through SettingsStore. Statistics methods load study events for a half-open range of local
 * dates, turned into epoch-millisecond bounds in the device time zone. They filter those events by
 * wordbook in memory and fold them into StudyCounts or per-day summaries. Candidate methods
 * combine dao queries with today's counts and the study selection policies, and backups encode
 * full dao dumps together with the current settings.
 */
package io.torvoza.app.data.repository

import android.content.Context
import androidx.room.withTransaction
import io.torvoza.app.data.backup.BackupPreview
import io.torvoza.app.data.backup.NativeBackup
import io.torvoza.app.data.backup.NativeBackupCodec
import io.torvoza.app.data.db.ArchivedWrongWord
import io.torvoza.app.data.db.StudyCounts
import io.torvoza.app.data.db.StudyDaySummary
import io.torvoza.app.data.db.StudyEventEntity
import io.torvoza.app.data.db.TorvoZaDao
import io.torvoza.app.data.db.TorvoZaDatabase
import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.db.WordLearningFact
import io.torvoza.app.data.db.WordWithWrong
import io.torvoza.app.data.db.WordbookSummary
import io.torvoza.app.data.migration.LegacyBackupCodec
import io.torvoza.app.data.migration.LegacyBackupPreview
import io.torvoza.app.data.settings.SettingsStore
import io.torvoza.app.data.settings.TorvoZaSettings
import io.torvoza.app.domain.study.DailyStudyQuota
import io.torvoza.app.domain.study.LowEnergySelectionPolicy
import io.torvoza.app.domain.study.StableNewOrder
import io.torvoza.app.domain.study.StudyCandidate
import io.torvoza.app.domain.study.StudyCandidateType
import io.torvoza.app.domain.study.StudySelectionPolicy
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformLatest

/**
 * 所有界面、小组件与伴学读写数据的唯一入口：词库走 Room 的 dao，设置与进行中的学习会话走 SettingsStore。
 * 统计按设备本地日期划分。
 */
class TorvoZaRepository(
    val context: Context,
    val database: TorvoZaDatabase,
    val settings: SettingsStore,
) {
    /**
     * Obtained once when the repository is built; every query below goes through this same dao
     * instance.
     */
    val dao: TorvoZaDao = database.dao()

    /** 早期 Native 版本内置 CET4 词书的 id；ensureBuiltinWordbooks 把它的数据迁到 builtin-cet4。 */
    internal val legacyNativeAlias = "cet4"

    /**
     * The store's own flow, exposed unchanged. unresolvedWrongFlow restarts its dao query on each
     * value this emits, even when only a setting other than wordbookId changed.
     */
    val settingsFlow: Flow<TorvoZaSettings> = settings.settings

    /** 跟随当前词书：切换词书后改为发出新词书的未解决错词。 */
    @OptIn(ExperimentalCoroutinesApi::class)
    val unresolvedWrongFlow: Flow<List<WordWithWrong>> =
        settingsFlow.transformLatest { current -> emitUnresolvedWrongWords(this, current) }

    /**
     * Suspends until the store emits a value, takes that one and stops collecting, so callers get
     * a snapshot rather than a live stream.
     */
    suspend fun currentSettings(): TorvoZaSettings = settingsFlow.first()

    /**
     * This setter and the ones below forward straight to SettingsStore and do no checking of their
     * own.
     */
    suspend fun setDailyNewTarget(value: Int) { settings.setDailyNewTarget(value) }

    suspend fun setDailyReviewTarget(value: Int) { settings.setDailyReviewTarget(value) }

    suspend fun setAutoplay(value: Boolean) { settings.setAutoplay(value) }

    suspend fun setPronunciation(rate: Float, pitch: Float) { settings.setPronunciation(rate, pitch) }

    suspend fun setThemeMode(value: String) { settings.setThemeMode(value) }

    suspend fun setCustomBackgroundUri(value: String?) { settings.setCustomBackgroundUri(value) }

    suspend fun setCustomBackgroundOpacity(value: Float) { settings.setCustomBackgroundOpacity(value) }

    suspend fun setAiConfiguration(enabled: Boolean, provider: String, baseUrl: String, model: String) {
        settings.setAiConfiguration(enabled, provider, baseUrl, model)
    }

    suspend fun setReminder(enabled: Boolean, time: String) { settings.setReminder(enabled, time) }

    /** Returns how many legacy corrected wrong states were reopened. */
    suspend fun ensureSeed(): Int = database.withTransaction { ensureBuiltinWordbooks() }

    /**
     * The in-progress session is kept in SettingsStore rather than Room, so reading, saving and
     * clearing it never touch the dao; a null result means none is stored.
     */
    suspend fun activeStudySession(): ActiveStudySession? = settings.activeStudySession()

    suspend fun saveActiveStudySession(session: ActiveStudySession) { settings.saveActiveStudySession(session) }

    suspend fun clearActiveStudySession() { settings.clearActiveStudySession() }

    /** Cards whose word or type no longer resolves are dropped, so the caller can compare sizes. */
    suspend fun restoreStudyCandidates(session: ActiveStudySession): List<StudyCandidate> {
        // Only words of the session's wordbook are loaded, keyed by wordId, so a card whose word
        // id is missing there does not resolve.
        val words = dao.allWords(session.wordbookId).associateBy { it.wordId }
        return session.cards.mapNotNull { card ->
            val type = StudyCandidateType.entries.firstOrNull { it.name == card.type }
            // A card survives only when both its word id and its type name resolve; the type must
            // equal an enum entry's name exactly, case included.
            words[card.wordId]?.let { word -> type?.let { StudyCandidate(word, it) } }
        }
    }

    /**
     * Runs from local midnight today up to, not including, local midnight tomorrow, for this
     * wordbook only.
     */
    suspend fun todayCounts(wordbookId: String): StudyCounts =
        countsOf(eventsBetween(wordbookId, LocalDate.now(), LocalDate.now().plusDays(1)))

    /** The last seven local days, today included. */
    suspend fun weekCounts(wordbookId: String): StudyCounts =
        countsOf(eventsBetween(wordbookId, LocalDate.now().minusDays(6), LocalDate.now().plusDays(1)))

    /**
     * Bounds run from the month's first day to the first day of the next month, so a February in a
     * leap year covers 29 local days.
     */
    suspend fun monthStatistics(wordbookId: String, month: YearMonth): StatisticsSnapshot =
        snapshotOf(eventsBetween(wordbookId, month.atDay(1), month.plusMonths(1).atDay(1)))

    /**
     * A null wordbook id skips the wordbook filter in eventsBetween, so this method and the two
     * below count events from every wordbook.
     */
    suspend fun allWordbooksTodayCounts(): StudyCounts =
        countsOf(eventsBetween(null, LocalDate.now(), LocalDate.now().plusDays(1)))

    suspend fun allWordbooksWeekCounts(): StudyCounts =
        countsOf(eventsBetween(null, LocalDate.now().minusDays(6), LocalDate.now().plusDays(1)))

    suspend fun allWordbooksMonthStatistics(month: YearMonth): StatisticsSnapshot =
        snapshotOf(eventsBetween(null, month.atDay(1), month.plusMonths(1).atDay(1)))

    /** Plain totals over every event; review, retry and active-day counts stay zero. */
    suspend fun allTimeCounts(): StudyCounts =
        dao.countsBetween(0L, Long.MAX_VALUE).let { StudyCounts(it.answers, it.correct, it.wrong, it.newAnswers) }

    suspend fun eventCount(): Int = dao.studyEventCount()

    /** Active and archived wordbooks, each with its counts; current marks the selected one. */
    suspend fun allWordbooks(): List<WordbookSummary> {
        // Read once up front so every summary compares against the same current id.
        val currentId = currentSettings().wordbookId
        // LocalDate.toString gives the ISO yyyy-MM-dd form, which dueReviewCount receives as text.
        val today = LocalDate.now().toString()
        // Each wordbook costs four further count queries, so three wordbooks mean one list query
        // plus twelve counts.
        return dao.allWordbooksIncludingArchived().map { book ->
            WordbookSummary(
                id = book.id,
                name = book.name,
                builtIn = book.builtIn,
                wordCount = dao.wordCount(book.id),
                current = book.id == currentId,
                archived = book.archived,
                taskEnabled = book.taskEnabled,
                learnedCount = dao.learnedWordCount(book.id),
                wrongCount = dao.unresolvedWrongCount(book.id),
                dueCount = dao.dueReviewCount(book.id, today),
            )
        }
    }

    /** Due reviews first, then new words in their stable order, within what is left of today's targets. */
    suspend fun dailyStudyCandidates(wordbookId: String, reviewLimit: Int, newLimit: Int): List<StudyCandidate> {
        // Today's answers in this wordbook, used to shrink the limits by what was already done.
        val done = todayCounts(wordbookId)
        // DailyStudyQuota.remaining takes the targets and today's review and new answer counts and
        // yields the review and new limits still open; these replace the caller's limits below.
        val remaining = DailyStudyQuota.remaining(reviewLimit, newLimit, done.reviewAnswers, done.newAnswers)
        // Due reviews are looked up by today's date as ISO text, and new words are put in
        // StableNewOrder's order for this wordbook id before the policy applies the limits.
        return StudySelectionPolicy.select(
            dueReview = dao.dueReviewWords(wordbookId, LocalDate.now().toString()),
            newWords = StableNewOrder.order(dao.newEligibleWords(wordbookId), wordbookId),
            reviewLimit = remaining.review,
            newLimit = remaining.new,
        )
    }

    /** The start rotates with the low-energy answers already given in this wordbook. */
    suspend fun lowEnergyCandidates(wordbookId: String): List<StudyCandidate> =
        LowEnergySelectionPolicy.select(
            unresolvedWrong = dao.unresolvedWrongEntities(wordbookId, 100),
            dueReview = dao.dueReviewWords(wordbookId, LocalDate.now().toString()),
            completedCount = dao.studyEventCountByMode(wordbookId, MODE_LOW_ENERGY),
        )

    /** A shuffled set of the wordbook's words, as many as the daily new-word target. */
    suspend fun freeStudyCandidates(wordbookId: String): List<StudyCandidate> =
        dao.allWords(wordbookId).shuffled().take(currentSettings().dailyNewTarget)
            .map { StudyCandidate(it, StudyCandidateType.FREE) }

    suspend fun wrongStudyWords(wordbookId: String, limit: Int): List<WordEntity> =
        dao.unresolvedWrongEntities(wordbookId, limit)

    /** Words answered wrong at least once on that local date, in the order first answered. */
    suspend fun wrongWordsForEventDate(wordbookId: String, date: LocalDate): List<WordEntity> {
        // Loaded once and keyed by wordId, so each wrong event maps to its word without a further
        // query.
        val words = dao.allWords(wordbookId).associateBy { it.wordId }
        // Only wrong answers are kept, and distinct keeps the first of each word id, so a word
        // missed three times that day appears once; ids absent from the wordbook's words are
        // dropped.
        return eventsBetween(wordbookId, date, date.plusDays(1))
            .filter { !it.isCorrect }
            .map { it.wordId }
            .distinct()
            .mapNotNull { words[it] }
    }

    /** Unresolved wrong words whose last mistake fell on that local date. */
    suspend fun unresolvedWrongWordsForDate(wordbookId: String, date: LocalDate): List<WordEntity> =
        dao.unresolvedWrongEntitiesBetween(wordbookId, startOf(date), startOf(date.plusDays(1)), 100)

    suspend fun unresolvedWrong(wordbookId: String): List<WordWithWrong> = dao.unresolvedWrongWords(wordbookId)

    suspend fun allUnresolvedWrong(): List<WordWithWrong> = dao.allUnresolvedWrongWords()

    suspend fun allArchivedWrong(): List<ArchivedWrongWord> = dao.allArchivedWrongWords()

    suspend fun restoreArchivedWrong(wordbookId: String, wordId: Int) {
        // The dao result is compared with 1. Any other count, such as 0 when this wordbook and
        // word have no wrong state, throws IllegalStateException with that message.
        check(dao.restoreWrongState(wordbookId, wordId) == 1) { "错题状态不存在" }
    }

    suspend fun setWordbookTaskEnabled(wordbookId: String, enabled: Boolean) {
        dao.setWordbookTaskEnabled(wordbookId, enabled)
    }

    /**
     * Archiving only flips the flag: the wordbook's words and events stay, and allWordbooks still
     * lists it with archived set.
     */
    suspend fun archiveWordbook(wordbookId: String) { dao.setWordbookArchived(wordbookId, true) }

    suspend fun restoreWordbook(wordbookId: String) { dao.setWordbookArchived(wordbookId, false) }

    /**
     * Only the settings change here; unresolvedWrongFlow then moves to the new wordbook's wrong
     * list.
     */
    suspend fun switchWordbook(wordbookId: String) { settings.setWordbookId(wordbookId) }

    /** Appends one word after the wordbook's highest id; a spelling already there is rejected. */
    suspend fun addWord(wordbookId: String, entry: WordImportEntry) {
        // Normalizing before trimming lets NFKC turn a full-width space into an ordinary one,
        // which trim then strips.
        val word = normalize(entry.word).trim()
        val meaning = normalize(entry.meaning).trim()
        // require throws IllegalArgumentException, so blank input never reaches the dao.
        require(word.isNotEmpty() && meaning.isNotEmpty()) { "词条不能为空" }
        // The duplicate check uses the normalized, trimmed spelling, the same text that gets
        // stored.
        require(dao.countSpelling(wordbookId, word) == 0) { "词书已包含：$word" }
        // nextWordId supplies the new id. The optional phonetic and example go through the same
        // normalize-and-trim steps, and blank ones are stored as null.
        dao.insertWords(
            listOf(
                WordEntity(
                    wordbookId = wordbookId,
                    wordId = dao.nextWordId(wordbookId),
                    spelling = word,
                    phonetic = entry.phonetic?.let(::normalize)?.trim()?.takeIf { it.isNotEmpty() },
                    meaning = meaning,
                    example = entry.example?.let(::normalize)?.trim()?.takeIf { it.isNotEmpty() },
                ),
            ),
        )
    }

    /**
     * Reads settings and every table dump one after another and stamps the export with the current
     * epoch milliseconds; the result is NativeBackupCodec's encoding of that snapshot.
     */
    suspend fun createBackup(): String =
        NativeBackupCodec.encode(
            NativeBackup(
                exportedAt = System.currentTimeMillis(),
                settings = currentSettings(),
                wordbooks = dao.allWordbooksIncludingArchived(),
                words = dao.allWordsForBackup(),
                studyEvents = dao.allStudyEventsForBackup(),
                reviewStates = dao.allReviewStatesForBackup(),
                wrongStates = dao.allWrongStatesForBackup(),
            ),
        )

    /**
     * Both inspect methods only hand the raw text to a codec's preview; neither touches the
     * database or settings here.
     */
    fun inspectBackup(raw: String): BackupPreview = NativeBackupCodec.preview(raw)

    fun inspectLegacyBackup(raw: String): LegacyBackupPreview = LegacyBackupCodec.preview(raw)

    /** The same legacy wordbook always maps to the same id, so importing a backup twice finds it again. */
    fun stableLegacyWordbookId(sourceWordbookId: String): String =
        "legacy-${UUID.nameUUIDFromBytes(sourceWordbookId.toByteArray(Charsets.UTF_8))}"

    /**
     * Both fact queries default to twenty rows, and the order of those rows is set by the dao.
     */
    suspend fun recentLearnedWordFacts(limit: Int = 20): List<WordLearningFact> = dao.recentWordLearningFacts(limit)

    suspend fun recentWrongAnswerFacts(limit: Int = 20): List<WordLearningFact> = dao.recentWrongAnswerFacts(limit)

    /** Events in [from, until) by local date; a null wordbookId keeps every wordbook. */
    private suspend fun eventsBetween(wordbookId: String?, from: LocalDate, until: LocalDate): List<StudyEventEntity> =
        dao.eventsBetween(startOf(from), startOf(until)).filter { wordbookId == null || it.wordbookId == wordbookId }

    /**
     * atStartOfDay with the system zone gives the first instant of that local day, even when a
     * time-zone change skips midnight, so day bounds line up with localDateOf.
     */
    private fun startOf(date: LocalDate): Long = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Buckets an event by the device's current time zone, so changing zones can move an event to a
     * different local day.
     */
    private fun localDateOf(event: StudyEventEntity): LocalDate =
        Instant.ofEpochMilli(event.answeredAt).atZone(ZoneId.systemDefault()).toLocalDate()

    /**
     * correct plus wrong always equals answers. Example: five events over two local days, none
     * new, three correct, one scheduled_review and one wrong_review, give answers 5, correct 3,
     * wrong 2, newAnswers 0, reviewAnswers 1, retryAnswers 1, activeDays 2.
     */
    private fun countsOf(events: List<StudyEventEntity>): StudyCounts =
        StudyCounts(
            answers = events.size,
            correct = events.count { it.isCorrect },
            wrong = events.count { !it.isCorrect },
            newAnswers = events.count { it.isNew },
            reviewAnswers = events.count { it.mode in REVIEW_MODES },
            retryAnswers = events.count { it.mode == MODE_WRONG_REVIEW },
            activeDays = events.map(::localDateOf).distinct().size,
        )

    /** Totals plus one summary per local day that has answers, oldest day first. */
    private fun snapshotOf(events: List<StudyEventEntity>): StatisticsSnapshot =
        StatisticsSnapshot(
            counts = countsOf(events),
            days = events.groupBy(::localDateOf).toSortedMap().map { (date, day) ->
                val counts = countsOf(day)
                // Sorting the map by LocalDate puts days in calendar order. Each day's counts are
                // recomputed from that day's events alone, and days with no events get no entry.
                StudyDaySummary(
                    localDate = date.toString(),
                    answers = counts.answers,
                    newAnswers = counts.newAnswers,
                    reviewAnswers = counts.reviewAnswers,
                    retryAnswers = counts.retryAnswers,
                    correct = counts.correct,
                    wrong = counts.wrong,
                )
            },
        )

    private companion object {
        /** Event modes written by the study screen for review and wrong-word answers. */
        const val MODE_LOW_ENERGY = "low_energy_review"
        const val MODE_WRONG_REVIEW = "wrong_review"
        // Low-energy answers count as reviews, while wrong_review answers are kept out of this set
        // and counted only as retries.
        val REVIEW_MODES = setOf("scheduled_review", MODE_LOW_ENERGY)
    }
}
