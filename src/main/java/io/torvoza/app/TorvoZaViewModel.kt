/*
 * Backs the app's screens with one view model that holds every piece of UI state as a StateFlow
 * and turns user actions into repository, reminder, AI and update calls. Study flows through a
 * fixed sequence: startStudySession builds a StudyEngine from a resumed checkpoint or freshly
 * loaded candidates; answer or submitSpelling starts an asynchronous commit through beginCommit;
 * continueStudy waits for that write, tallies it, saves the checkpoint and shows the next
 * question. The mutable study fields (engine, currentCommit, currentResolution, currentAttempt,
 * the recorded flag and the start and continue flags) are shared by these methods and are reset
 * together by clearStudyMemory. Most actions launch in viewModelScope and send failures through
 * fail, which writes the message into the study error field. Backup, legacy backup and wordbook
 * import use a two-step prepare-then-confirm pattern, holding the inspected data until the user
 * confirms or cancels.
 */
package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.backup.BackupPreview
import io.torvoza.app.data.db.ArchivedWrongWord
import io.torvoza.app.data.db.StudyCounts
import io.torvoza.app.data.db.WordWithWrong
import io.torvoza.app.data.db.WordbookSummary
import io.torvoza.app.data.export.WrongBookExportCodec
import io.torvoza.app.data.importer.ParsedWordbook
import io.torvoza.app.data.migration.LegacyBackupPreview
import io.torvoza.app.data.repository.ActiveStudySession
import io.torvoza.app.data.repository.ActiveStudySessionCard
import io.torvoza.app.data.repository.AnswerAttempt
import io.torvoza.app.data.repository.AnswerCommitResult
import io.torvoza.app.data.repository.StatisticsSnapshot
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.data.repository.WordImportEntry
import io.torvoza.app.data.repository.archiveWrong
import io.torvoza.app.data.repository.commitAnswer
import io.torvoza.app.data.repository.createWordbook
import io.torvoza.app.data.repository.deleteWordbook
import io.torvoza.app.data.repository.importLegacyBackup
import io.torvoza.app.data.repository.importWordbook
import io.torvoza.app.data.repository.renameWordbook
import io.torvoza.app.data.repository.restoreBackup
import io.torvoza.app.data.repository.studyWordPool
import io.torvoza.app.data.settings.AiChatHistoryStore
import io.torvoza.app.data.settings.AiCredentialStore
import io.torvoza.app.data.settings.StoredAiChatMessage
import io.torvoza.app.data.settings.StoredAiChatSession
import io.torvoza.app.data.settings.TorvoZaSettings
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.domain.companion.AiCompanionRequest
import io.torvoza.app.domain.companion.AiConversationRequest
import io.torvoza.app.domain.companion.AiConversationTurn
import io.torvoza.app.domain.companion.AiDailyPlanRequest
import io.torvoza.app.domain.companion.AiLearningProgressContext
import io.torvoza.app.domain.companion.AiProviderPresets
import io.torvoza.app.domain.companion.AiRemoteConfiguration
import io.torvoza.app.domain.companion.AiStudyCompanionApi
import io.torvoza.app.domain.companion.AiWordExplanationRequest
import io.torvoza.app.domain.companion.AiWordLearningFactContext
import io.torvoza.app.domain.companion.AiWordbookProgressContext
import io.torvoza.app.domain.companion.AiWrongReviewRequest
import io.torvoza.app.domain.companion.AiWrongWordContext
import io.torvoza.app.domain.companion.LocalAiStudyCompanionApi
import io.torvoza.app.domain.companion.OpenAiCompatibleStudyCompanionApi
import io.torvoza.app.domain.study.StudyCandidate
import io.torvoza.app.domain.study.StudyCandidateType
import io.torvoza.app.domain.study.StudyEngine
import io.torvoza.app.domain.study.StudyPhase
import io.torvoza.app.domain.study.StudyQuestion
import io.torvoza.app.reminder.ReminderAvailability
import io.torvoza.app.reminder.ReminderNotifications
import io.torvoza.app.reminder.ReminderScheduler
import io.torvoza.app.reminder.parseReminderClockTime
import io.torvoza.app.update.UpdateCheckResult
import io.torvoza.app.update.UpdateChecker
import io.torvoza.app.widget.ProgressWidgetUpdater
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Requires a TorvoZaApplication so that the shared container supplies the repository, credential,
 * chat history and update services used throughout.
 */
class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast only succeeds when the manifest's application class is TorvoZaApplication; any
     * other Application throws ClassCastException here.
     */
    private val app = application as TorvoZaApplication
    /**
     * Every load and write below goes through this repository; it is internal rather than private,
     * so other code in the module can reach it.
     */
    internal val repository: TorvoZaRepository = app.container.repository
    /**
     * Used whenever remote AI is switched off or the provider is LOCAL; currentAiCompanionApi
     * returns this same instance each time instead of building a new one.
     */
    private val localAiCompanionApi: AiStudyCompanionApi = LocalAiStudyCompanionApi()
    /**
     * Holds the API key apart from the settings that the repository stores; saveAiConfiguration
     * and clearAiApiKey write it, and currentAiCompanionApi reads it for each remote request.
     */
    private val aiCredentials: AiCredentialStore = app.container.aiCredentials
    /**
     * Each access in the helper methods below runs on Dispatchers.IO.
     */
    internal val aiChatHistory: AiChatHistoryStore = app.container.aiChatHistory
    private val updateChecker: UpdateChecker = app.container.updateChecker
    /**
     * Set only after inspectBackup accepts the text, so confirmBackupRestore can only restore
     * content that has already passed inspection; cancel and a successful restore clear it.
     */
    private var pendingBackupRaw: String? = null
    /**
     * Same contract as pendingBackupRaw, for legacy backups: it is set only after
     * inspectLegacyBackup succeeds.
     */
    private var pendingLegacyBackupRaw: String? = null
    /**
     * Set as soon as a session load is requested, while engine is still null, so a second start
     * call returns early. A failed load resets it, but a successful one leaves it set, so only
     * clearStudyMemory reopens the start path.
     */
    private var sessionStartRequested = false
    /**
     * Set by requestReminderEnable and consumed by onNotificationPermissionResult. While it is
     * set, the settings collector in init also ends it if an emitted setting shows reminders off.
     */
    private var pendingReminderEnable = false
    /**
     * The study fields below are reset together by clearStudyMemory when a session ends or is
     * exited.
     */
    internal var activeSession: ActiveStudySession? = null
    /**
     * A non-null engine means a session is loaded; every start method and startRoute return early
     * while it is set, even after the session has reached SESSION_COMPLETE.
     */
    internal var engine: StudyEngine? = null
    // The commit in flight for the current answer.
    internal var currentCommit: Deferred<AnswerCommitResult>? = null
    // The resolution half of the current answer, tracked separately from the commit.
    internal var currentResolution: Deferred<Unit>? = null
    /**
     * Blocks repeated continue taps while a continue coroutine runs; continueStudy clears it in
     * its finally block.
     */
    internal var continuing = false
    // The attempt behind the current commit, kept so a failed commit can be retried.
    internal var currentAttempt: AnswerAttempt? = null
    /**
     * Makes sure recordCompletedAttempt counts each attempt only once, because both
     * finishStudyExit and continueStudy can reach it for the same attempt.
     */
    internal var currentAttemptRecorded = false
    /**
     * Running tally for the session. It is seeded from the checkpoint counts on resume, copied
     * into the saved ActiveStudySession after each advance, and shown on the completion screen.
     */
    internal var sessionSummary = StudySessionSummary()

    /**
     * The phase in this state decides which actions are accepted: answer only in QUESTION,
     * submitSpelling only in ANSWER_FEEDBACK_WRONG or SPELLING_CORRECTION, and continueStudy only
     * in the feedback or ready phases.
     */
    internal val _study = MutableStateFlow(StudyUiState())
    val study: StateFlow<StudyUiState> = _study.asStateFlow()
    internal val _settings = MutableStateFlow(TorvoZaSettings())
    val settings: StateFlow<TorvoZaSettings> = _settings.asStateFlow()
    /**
     * Home counters for the stored wordbook; refresh and refreshProgressNow both write them.
     */
    private val _today = MutableStateFlow(StudyCounts(0, 0, 0, 0))
    val today: StateFlow<StudyCounts> = _today.asStateFlow()
    private val _week = MutableStateFlow(StudyCounts(0, 0, 0, 0))
    val week: StateFlow<StudyCounts> = _week.asStateFlow()
    /**
     * Month statistics for the home view, always for the current calendar month.
     */
    private val _month = MutableStateFlow(StatisticsSnapshot(StudyCounts(0, 0, 0, 0), emptyList()))
    val month: StateFlow<StatisticsSnapshot> = _month.asStateFlow()
    /**
     * Written by the init collector, which sorts the list, and also by refresh and
     * refreshProgressNow, which store the repository order as it comes.
     */
    internal val _wrongWords = MutableStateFlow<List<WordWithWrong>>(emptyList())
    val wrongWords: StateFlow<List<WordWithWrong>> = _wrongWords.asStateFlow()
    /**
     * Unresolved wrong words across every wordbook; wrongBookExport reads its last loaded value
     * instead of querying again.
     */
    private val _allWrongWords = MutableStateFlow<List<WordWithWrong>>(emptyList())
    val allWrongWords: StateFlow<List<WordWithWrong>> = _allWrongWords.asStateFlow()
    private val _archivedWrongWords = MutableStateFlow<List<ArchivedWrongWord>>(emptyList())
    val archivedWrongWords: StateFlow<List<ArchivedWrongWord>> = _archivedWrongWords.asStateFlow()
    /**
     * The statistics flows are kept apart from today, week and month because refreshStatistics can
     * point them at all wordbooks or at another month.
     */
    internal val _statisticsToday = MutableStateFlow(StudyCounts(0, 0, 0, 0))
    val statisticsToday: StateFlow<StudyCounts> = _statisticsToday.asStateFlow()
    internal val _statisticsWeek = MutableStateFlow(StudyCounts(0, 0, 0, 0))
    val statisticsWeek: StateFlow<StudyCounts> = _statisticsWeek.asStateFlow()
    internal val _statisticsMonth = MutableStateFlow(StatisticsSnapshot(StudyCounts(0, 0, 0, 0), emptyList()))
    val statisticsMonth: StateFlow<StatisticsSnapshot> = _statisticsMonth.asStateFlow()
    private val _wordbooks = MutableStateFlow<List<WordbookSummary>>(emptyList())
    val wordbooks: StateFlow<List<WordbookSummary>> = _wordbooks.asStateFlow()
    /**
     * Total event count reported by the repository; refresh writes it into the HOME_READY log
     * line.
     */
    private val _eventCount = MutableStateFlow(0)
    val eventCount: StateFlow<Int> = _eventCount.asStateFlow()
    /**
     * Parsed wordbook waiting for confirmImportAndUse or cancelImport; null means no import is
     * pending.
     */
    private val _importPreview = MutableStateFlow<ParsedWordbook?>(null)
    val importPreview: StateFlow<ParsedWordbook?> = _importPreview.asStateFlow()
    /**
     * Message text shown to the user; it stays until it is replaced or cleared by clearNotice or
     * prepareImport.
     */
    internal val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()
    private val _aiCompanion = MutableStateFlow(AiCompanionUiState())
    /**
     * Filled at most once, from the crash report consumed at startup, and cleared by
     * dismissPreviousCrash.
     */
    private val _previousCrash = MutableStateFlow<String?>(null)
    val previousCrash: StateFlow<String?> = _previousCrash.asStateFlow()
    val aiCompanion: StateFlow<AiCompanionUiState> = _aiCompanion.asStateFlow()
    /**
     * Its checking flag makes checkForUpdate ignore calls while a check is in progress; each
     * result branch replaces the whole state.
     */
    private val _update = MutableStateFlow(UpdateUiState())
    val update: StateFlow<UpdateUiState> = _update.asStateFlow()
    /**
     * Holds the open tutor conversation: session id, messages, loading and error. A null sessionId
     * means the chat has not been saved yet.
     */
    private val _aiTutor = MutableStateFlow(AiTutorUiState())
    val aiTutor: StateFlow<AiTutorUiState> = _aiTutor.asStateFlow()
    private val _aiTutorHistory = MutableStateFlow<List<AiTutorHistoryItem>>(emptyList())
    val aiTutorHistory: StateFlow<List<AiTutorHistoryItem>> = _aiTutorHistory.asStateFlow()
    /**
     * Read from the credential store once, during construction, then updated after a save or a key
     * removal.
     */
    private val _aiHasApiKey = MutableStateFlow(aiCredentials.hasApiKey())
    val aiHasApiKey: StateFlow<Boolean> = _aiHasApiKey.asStateFlow()
    /**
     * Preview of a backup that passed inspection; it is shown together with pendingBackupRaw until
     * the restore is confirmed or cancelled.
     */
    private val _backupPreview = MutableStateFlow<BackupPreview?>(null)
    val backupPreview: StateFlow<BackupPreview?> = _backupPreview.asStateFlow()
    private val _legacyBackupPreview = MutableStateFlow<LegacyBackupPreview?>(null)
    val legacyBackupPreview: StateFlow<LegacyBackupPreview?> = _legacyBackupPreview.asStateFlow()

    /**
     * Within the seeding coroutine the order is fixed: ensureSeed runs before reminder setup and
     * refresh, so both read seeded data. The two collectors run for the lifetime of
     * viewModelScope.
     */
    init {
        DiagnosticLogStore.record(
            "RUNTIME_BUILD_IDENTITY",
            BuildIdentity.asLine(),
        )
        // Loads saved tutor conversations in the background and opens the first one the store
        // returns.
        restoreAiTutorHistory()
        // Surface a crash report left over from the previous run, if any.
        viewModelScope.launch(Dispatchers.IO) {
            DiagnosticLogStore.consumeCrashReport()?.let { _previousCrash.value = it }
        }
        viewModelScope.launch {
            try {
                // Seeding runs before any settings or counts are read; startStudySession also
                // calls it before it loads cards.
                repository.ensureSeed()
                initializeReminderOnStart(repository.currentSettings())
                refresh()
            } catch (error: Exception) {
                fail(error)
            }
        }
        viewModelScope.launch {
            // Each emission is sorted with the sort mode and the clock at that moment. A change to
            // reviewSortMode takes effect at the next emission.
            repository.unresolvedWrongFlow.collect { words ->
                _wrongWords.value = ReviewOrganizer.sort(
                    words = words,
                    mode = _study.value.reviewSortMode,
                    nowMillis = System.currentTimeMillis(),
                )
            }
        }
        viewModelScope.launch {
            repository.settingsFlow.collect { current ->
                _settings.value = current
                // Any emitted settings with reminders off end a pending opt-in and post a notice,
                // so a permission result that arrives later does nothing.
                if (pendingReminderEnable && !current.reminderEnabled) {
                    pendingReminderEnable = false
                    _notice.value = "無法儲存每日提醒設定，已關閉提醒。"
                }
            }
        }
        // Runs the startup check silently: with force false, only an available update produces a
        // message.
        checkForUpdate(false)
    }

    /**
     * Reloads every home list and counter one after another for the stored wordbook. An exception
     * stops at the failing step, and the flows written before it keep their new values.
     */
    fun refresh() {
        viewModelScope.launch {
            try {
                // Reads settings straight from the repository, not from the flow, so the wordbook
                // id is current even before the collector has emitted.
                val settings = repository.currentSettings()
                _settings.value = settings
                val wordbookId = settings.wordbookId
                _today.value = repository.todayCounts(wordbookId)
                _week.value = repository.weekCounts(wordbookId)
                _month.value = repository.monthStatistics(wordbookId, YearMonth.now())
                _wrongWords.value = repository.unresolvedWrong(wordbookId)
                _allWrongWords.value = repository.allUnresolvedWrong()
                _archivedWrongWords.value = repository.allArchivedWrong()
                _wordbooks.value = repository.allWordbooks()
                _eventCount.value = repository.eventCount()
                // Resets the statistics flows to the current wordbook and month, replacing any
                // all-wordbooks or other-month view chosen earlier.
                refreshStatisticsNow(false, YearMonth.now())
                DiagnosticLogStore.record("HOME_READY", "events=${_eventCount.value}")
                // Widgets are redrawn only after all the counts above have been loaded.
                ProgressWidgetUpdater.updateAll(getApplication())
            } catch (e: Exception) {
                fail(e)
            }
        }
    }

    /**
     * force is true for a user-triggered check, which reports every outcome; at startup it is
     * false, so only an available update shows a message. Failures are logged in both modes.
     */
    fun checkForUpdate(force: Boolean = true) {
        if (_update.value.checking) return
        _update.update { it.copy(checking = true, message = null) }
        viewModelScope.launch {
            when (val result = updateChecker.check(
                BuildIdentity.versionCode,
                BuildIdentity.applicationId,
                force,
            )) {
                is UpdateCheckResult.Available -> {
                    // The info stays in the state until clearAvailableUpdate removes it.
                    _update.value = UpdateUiState(info = result.info, message = "发现 ${result.info.versionName}")
                    DiagnosticLogStore.record("UPDATE_AVAILABLE", "code=${result.info.versionCode}")
                }
                UpdateCheckResult.Current -> {
                    _update.value = UpdateUiState(message = if (force) "当前已是最新版本" else null)
                    if (force) DiagnosticLogStore.record("UPDATE_CURRENT", "code=${BuildIdentity.versionCode}")
                }
                is UpdateCheckResult.Failed -> {
                    _update.value = UpdateUiState(message = if (force) "检查失败：${result.message}" else null)
                    DiagnosticLogStore.record("UPDATE_CHECK_FAILED", result.message)
                }
            }
        }
    }

    fun clearAvailableUpdate() {
        _update.update { it.copy(info = null) }
    }

    /**
     * Home study mixes review and new candidates, capped by the daily targets read from the
     * current settings.
     */
    fun startStudy() {
        startStudySession(
            source = StudySource.HOME,
            wordbookId = settings.value.wordbookId,
        ) {
            repository.dailyStudyCandidates(
                settings.value.wordbookId,
                reviewLimit = settings.value.dailyReviewTarget,
                newLimit = settings.value.dailyNewTarget,
            )
        }
    }

    /**
     * The filter runs after the repository has applied both limits and keeps only RETRY and REVIEW
     * cards; the new-word share of the result is dropped.
     */
    fun startHomeReviewStudy(wordbookId: String) {
        startStudySession(StudySource.HOME_REVIEW, wordbookId = wordbookId) {
            repository.dailyStudyCandidates(
                wordbookId = wordbookId,
                reviewLimit = settings.value.dailyReviewTarget,
                newLimit = settings.value.dailyNewTarget,
            ).filter { it.type == StudyCandidateType.RETRY || it.type == StudyCandidateType.REVIEW }
        }
    }

    /**
     * Same query as the review route, keeping only NEW cards.
     */
    fun startHomeNewStudy(wordbookId: String = settings.value.wordbookId) {
        startStudySession(StudySource.HOME_NEW, wordbookId = wordbookId) {
            repository.dailyStudyCandidates(
                wordbookId = wordbookId,
                reviewLimit = settings.value.dailyReviewTarget,
                newLimit = settings.value.dailyNewTarget,
            ).filter { it.type == StudyCandidateType.NEW }
        }
    }

    // 先清理当前的 session 与内存中的学习状态，再重新启动一个轻量 session。
    fun continueLowEnergyStudy(wordbookId: String = settings.value.wordbookId) {
        viewModelScope.launch {
            // The checkpoint is cleared first, so startStudySession finds nothing to resume;
            // clearStudyMemory then nulls engine and resets sessionStartRequested, so the start
            // guard lets the new session through.
            repository.clearActiveStudySession()
            clearStudyMemory()
            startLowEnergyStudy(wordbookId)
        }
    }

    fun startLowEnergyStudy(wordbookId: String = settings.value.wordbookId) {
        startStudySession(StudySource.LOW_ENERGY, wordbookId = wordbookId) {
            repository.lowEnergyCandidates(wordbookId)
        }
    }

    /**
     * Loads at most 100 wrong words, all as RETRY, so each question opens directly in
     * SPELLING_CORRECTION.
     */
    fun startWrongStudy(wordbookId: String = settings.value.wordbookId) {
        startStudySession(StudySource.WRONG, wordbookId = wordbookId) {
            repository.wrongStudyWords(wordbookId, 100).map { word -> StudyCandidate(word, StudyCandidateType.RETRY) }
        }
    }

    fun startWordbookStudy(wordbookId: String) {
        startStudySession(StudySource.WORDBOOKS, wordbookId = wordbookId) {
            repository.dailyStudyCandidates(
                wordbookId = wordbookId,
                reviewLimit = settings.value.dailyReviewTarget,
                newLimit = settings.value.dailyNewTarget,
            )
        }
    }

    fun startFreeStudy(wordbookId: String) {
        startStudySession(StudySource.FREE, wordbookId = wordbookId) {
            repository.freeStudyCandidates(wordbookId)
        }
    }

    /**
     * LocalDate.parse throws on a date that is not in ISO format; because loadCards runs inside
     * startStudySession's try block, the error goes to fail and to the study error field.
     */
    fun startDateStudy(date: String, wordbookId: String = settings.value.wordbookId) {
        startStudySession(StudySource.STATISTICS, targetDate = date, wordbookId = wordbookId) {
            repository.wrongWordsForEventDate(wordbookId, LocalDate.parse(date))
                .map { word -> StudyCandidate(word, StudyCandidateType.RETRY) }
        }
    }

    /**
     * Uses the WRONG source with a target date, so its checkpoint is separate from the undated
     * wrong-word route.
     */
    fun startWrongDateStudy(date: String, wordbookId: String) {
        startStudySession(StudySource.WRONG, targetDate = date, wordbookId = wordbookId) {
            repository.unresolvedWrongWordsForDate(wordbookId, LocalDate.parse(date))
                .map { word -> StudyCandidate(word, StudyCandidateType.RETRY) }
        }
    }

    /**
     * Dispatches a route by its source string and falls back to the current wordbook when
     * wordbookId is null. A STATISTICS route without a non-blank date starts nothing, and an
     * unknown source starts home study.
     */
    fun startRoute(source: String, date: String?, wordbookId: String?) {
        if (engine != null || sessionStartRequested) return
        when (source) {
            StudySource.FREE -> startFreeStudy(wordbookId ?: settings.value.wordbookId)
            StudySource.HOME_REVIEW -> startHomeReviewStudy(wordbookId ?: settings.value.wordbookId)
            StudySource.HOME_NEW -> startHomeNewStudy(wordbookId ?: settings.value.wordbookId)
            StudySource.WORDBOOKS -> startWordbookStudy(wordbookId ?: settings.value.wordbookId)
            StudySource.LOW_ENERGY -> startLowEnergyStudy(wordbookId ?: settings.value.wordbookId)
            StudySource.STATISTICS -> date?.takeIf(String::isNotBlank)?.let { startDateStudy(it, wordbookId ?: settings.value.wordbookId) }
            StudySource.WRONG -> if (date.isNullOrBlank()) {
                startWrongStudy(wordbookId ?: settings.value.wordbookId)
            } else {
                startWrongDateStudy(date, wordbookId ?: settings.value.wordbookId)
            }
            else -> startStudy()
        }
    }

    /**
     * Loads or resumes one study session. loadCards runs only when no usable checkpoint exists,
     * and both the restore and the load happen inside the try block, so any failure returns the
     * screen to an error state.
     */
    private fun startStudySession(
        source: String,
        targetDate: String? = null,
        wordbookId: String,
        loadCards: suspend () -> List<StudyCandidate>,
    ) {
        if (engine != null || sessionStartRequested) return
        sessionStartRequested = true
        viewModelScope.launch {
            // Shows the loading phase straight away, replacing whatever study state was on screen.
            _study.value = StudyUiState(
                phase = StudyPhase.LOADING_NEXT,
                source = source,
            )
            try {
                repository.ensureSeed()
                val today = LocalDate.now().toString()
                // A saved session is resumed only for the same route; daily routes also require the same day.
                val activeRecord = repository.activeStudySession()?.takeUnless { record ->
                    record.source != source ||
                        record.wordbookId != wordbookId ||
                        record.targetDate != targetDate ||
                        (source in setOf(StudySource.HOME, StudySource.HOME_REVIEW, StudySource.HOME_NEW, StudySource.LOW_ENERGY) && record.localDate != today)
                }
                // restoreStudyCandidates can return fewer cards than the checkpoint lists; orEmpty
                // turns a missing checkpoint into an empty list.
                val restoredCards = activeRecord
                    ?.let { repository.restoreStudyCandidates(it) }
                    .orEmpty()
                // The checkpoint is used only if every card came back. For example, if 20 cards
                // were saved and one word no longer exists, 19 are restored, so fresh candidates
                // are loaded with a new session id starting at index 0.
                val restored = activeRecord?.takeIf { restoredCards.size == it.cards.size }
                val cards = if (restored != null) restoredCards else loadCards()
                val sessionId = restored?.sessionId ?: UUID.randomUUID().toString()
                val startIndex = restored?.index ?: 0
                // On resume the tally continues from the saved counts; otherwise it starts from
                // zero.
                sessionSummary = restored?.let {
                    StudySessionSummary(
                        answers = it.answers,
                        correct = it.correct,
                        wrong = it.wrong,
                        newWords = it.newWords,
                        reviews = it.reviews,
                        retries = it.retries, free = it.free,
                    )
                } ?: StudySessionSummary()
                // The word pool comes from the wordbook of the first card's word; with no cards,
                // the requested wordbook is used instead.
                val repositoryWordbookId = cards.firstOrNull()?.word?.wordbookId ?: wordbookId
                val studyWordPool = repository.studyWordPool(repositoryWordbookId)
                // Types are mapped by wordId, so if the same word appears twice, associate keeps
                // the type of its last occurrence.
                engine = StudyEngine(
                    cards.map { it.word },
                    cards.associate { it.word.wordId to it.type },
                    studyWordPool,
                    sessionId, startIndex,
                )
                val summary = sessionSummary
                // An empty deck saves no checkpoint; its engine has no question, so the state
                // below goes straight to SESSION_COMPLETE.
                val session = if (cards.isEmpty()) {
                    null
                } else {
                    ActiveStudySession(
                        sessionId = sessionId,
                        source = source,
                        wordbookId = wordbookId,
                        targetDate = targetDate,
                        localDate = today,
                        index = engine?.index ?: 0, cards = cards.map {
                            ActiveStudySessionCard(
                                it.word.wordId,
                                it.type.name,
                            )
                        },
                        answers = summary.answers,
                        correct = summary.correct,
                        wrong = summary.wrong,
                        newWords = summary.newWords,
                        reviews = summary.reviews,
                        retries = summary.retries, free = summary.free,
                    ).also { repository.saveActiveStudySession(it) }
                }
                activeSession = session
                // Clears any commit left from an earlier session so that the first answer starts a
                // new one.
                currentCommit = null
                currentResolution = null
                currentAttempt = null
                currentAttemptRecorded = false
                val first = engine?.question()
                // A RETRY card skips the multiple-choice step and opens in spelling correction.
                _study.value = if (first != null) {
                    StudyUiState(
                        phase = if (first.candidateType == StudyCandidateType.RETRY) {
                            StudyPhase.SPELLING_CORRECTION
                        } else {
                            StudyPhase.QUESTION
                        },
                        question = first,
                        index = engine?.index ?: 0,
                        total = engine?.total ?: 0,
                        source = source,
                    )
                } else {
                    StudyUiState(
                        phase = StudyPhase.SESSION_COMPLETE,
                        source = source,
                    )
                }
                DiagnosticLogStore.record("STUDY_SESSION_START", "source=$source total=${engine?.total ?: 0} restored=${restored != null}")
            } catch (error: Exception) {
                fail(error)
                // Only the start flag is reset here, so the user can try the same route again.
                sessionStartRequested = false
                _study.value = StudyUiState(error = error.message, source = source)
            }
        }
    }

    /** Commits the chosen answer and shows its feedback. */
    fun answer(option: String) {
        val current = _study.value
        val question = current.question ?: return
        // Accepting answers only in QUESTION stops repeated taps during feedback from starting a
        // second commit.
        if (current.phase != StudyPhase.QUESTION) return
        // Correct only when the option text matches the word's meaning exactly.
        val correct = option == question.word.meaning
        DiagnosticLogStore.record("ANSWER_SELECTED", "attemptId=${question.attemptId} correct=$correct")
        // The write starts before the feedback is shown, and the feedback does not wait for it;
        // continueStudy or finishStudyExit awaits the result later.
        beginCommit(question, correct)
        _study.value = current.copy(
            phase = if (correct) StudyPhase.ANSWER_FEEDBACK_CORRECT else StudyPhase.ANSWER_FEEDBACK_WRONG,
            selectedOption = option,
            spellingInput = "",
            spellingWrong = false,
            warning = null,
        )
        DiagnosticLogStore.record("ANSWER_FEEDBACK_RENDERED", "attemptId=${question.attemptId} correct=$correct")
    }

    fun setSpellingInput(value: String) {
        // Typing clears the wrong-spelling mark, so the error disappears as soon as the input
        // changes.
        _study.update { it.copy(spellingInput = value, spellingWrong = false) }
    }

    fun submitSpelling() {
        val current = _study.value
        val question = current.question ?: return
        if (current.phase != StudyPhase.ANSWER_FEEDBACK_WRONG && current.phase != StudyPhase.SPELLING_CORRECTION) return
        // Spelling is trimmed and compared without regard to case, so " Apple " matches "apple".
        val spellingCorrect = current.spellingInput.trim().equals(question.word.spelling, ignoreCase = true)
        // A commit already exists after a wrong multiple-choice answer. When there is none,
        // because a RETRY card opened in spelling, this spelling becomes the committed answer, and
        // only once: for example, a wrong first try commits false and a later correct spelling
        // does not commit again.
        if (currentCommit == null) {
            val retrySpellingCorrect = question.candidateType == StudyCandidateType.RETRY && spellingCorrect
            beginCommit(question, retrySpellingCorrect)
        }
        if (spellingCorrect) {
            // Log the correction once the answer commit has been written; the word stays in the wrong book.
            currentResolution = viewModelScope.async(Dispatchers.IO) {
                currentCommit?.await()
                DiagnosticLogStore.record(
                    "SPELLING_CORRECTED",
                    "attemptId=${question.attemptId} retainedInWrongBook=true",
                )
            }
            // READY_TO_CONTINUE routes the next continueStudy call through awaitCurrentResolution,
            // which also covers the commit.
            _study.value = current.copy(phase = StudyPhase.READY_TO_CONTINUE, spellingWrong = false, warning = null)
        } else {
            // The wrong commit stays in place; the user stays in spelling correction until the
            // spelling matches.
            _study.value = current.copy(phase = StudyPhase.SPELLING_CORRECTION, spellingWrong = true)
        }
    }

    fun continueStudy() {
        val current = _study.value
        // Records which phase was left, so continueStudy knows what to await and can return to
        // that phase if something fails.
        val expectedPhase = when {
            current.phase == StudyPhase.ANSWER_FEEDBACK_CORRECT -> current.phase
            current.phase == StudyPhase.READY_TO_CONTINUE -> current.phase
            // Low-energy answers never enter spelling; this is the only wrong-feedback
            // exception, so ordinary study cannot bypass the correction gate.
            current.source == StudySource.LOW_ENERGY &&
                current.phase == StudyPhase.ANSWER_FEEDBACK_WRONG -> current.phase
            else -> return
        }
        if (continuing) return
        continuing = true
        DiagnosticLogStore.record("CONTINUE_TAP", "attemptId=${currentAttempt?.attemptId ?: "none"}")
        // Shows loading at once, before the write is awaited.
        _study.value = current.copy(phase = StudyPhase.LOADING_NEXT, warning = null)
        // Passes the state shown on screen before loading, so a failure can put it back.
        viewModelScope.launch { continueStudy(expectedPhase, current) }
    }

    /**
     * Returns false, keeping the checkpoint and the in-memory session, when the pending write
     * fails even after its retry. Otherwise it clears the checkpoint, refreshes progress and
     * resets memory, and errors from those steps propagate to the caller.
     */
    suspend fun finishStudyExit(): Boolean {
        val failure = runCatching {
            // Finish the pending write before the checkpoint is cleared.
            if (currentResolution != null) {
                awaitCurrentResolution()
            } else if (currentCommit != null) {
                awaitCurrentCommit()
            }
            // Counts an answer that was committed but never continued past, so the tally matches
            // what was written.
            recordCompletedAttempt()
        }.exceptionOrNull()
        if (failure != null) {
            fail(failure)
            return false
        }
        repository.clearActiveStudySession()
        refreshProgressNow()
        clearStudyMemory()
        return true
    }

    /**
     * sessionSummary and the study state are not reset here; the next startStudySession overwrites
     * both.
     */
    private fun clearStudyMemory() {
        engine = null
        currentCommit = null
        currentResolution = null
        currentAttempt = null
        currentAttemptRecorded = false
        continuing = false
        sessionStartRequested = false
        activeSession = null
    }

    /** Schedules the reminder before storing it as enabled. */
    fun enableReminder(time: String = settings.value.reminderTime) {
        viewModelScope.launch { enableReminderNow(time) }
    }

    /** Marks a reminder opt-in that waits for the notification permission result. */
    fun requestReminderEnable() {
        pendingReminderEnable = true
    }

    /** Completes or stores a pending reminder opt-in once the permission result arrives. */
    fun onNotificationPermissionResult(granted: Boolean) {
        // The granted path goes through enableReminderNow, which checks availability again before
        // scheduling.
        if (pendingReminderEnable && granted) enableReminder()
        if (pendingReminderEnable && !granted) {
            // Denial still keeps the reminder preference.
            viewModelScope.launch { repository.setReminder(true, settings.value.reminderTime) }
            _notice.value = "已保留每日 20:00 提醒偏好；授予通知权限后生效"
            DiagnosticLogStore.record("REMINDER_ENABLE_DENIED", "permission")
        }
        // Cleared synchronously after either branch; the launched coroutines do not read it again.
        pendingReminderEnable = false
    }

    fun disableReminder() {
        viewModelScope.launch {
            // The stored preference is turned off before the alarm is cancelled.
            repository.setReminder(false, settings.value.reminderTime)
            ReminderScheduler.cancel(getApplication())
        }
    }

    /** Silently reconciles only Android alarm/notification prerequisites, never reminder preference. */
    fun reconcileReminderAvailability() {
        if (!settings.value.reminderEnabled) return
        val availability = ReminderNotifications.availability(getApplication())
        // An unavailable state cancels the alarm but leaves the stored preference on, so a later
        // call can schedule it again.
        if (availability != ReminderAvailability.AVAILABLE) {
            ReminderScheduler.cancel(getApplication())
            DiagnosticLogStore.record("REMINDER_PENDING_UNAVAILABLE", availability.name)
            return
        }
        // A stored time that does not parse leaves nothing scheduled.
        val time = parseReminderClockTime(settings.value.reminderTime) ?: return
        ReminderScheduler.schedule(getApplication(), time.hour, time.minute)
    }

    /**
     * Unlike reconcileReminderAvailability, this startup path does not cancel anything when
     * notifications are unavailable; it only logs that the reminder is pending.
     */
    private fun initializeReminderOnStart(current: TorvoZaSettings) {
        if (!current.reminderEnabled) return
        val availability = ReminderNotifications.availability(getApplication())
        // A stored time that does not parse ends setup before availability is used.
        val time = parseReminderClockTime(current.reminderTime) ?: return
        if (availability == ReminderAvailability.AVAILABLE) {
            ReminderScheduler.schedule(getApplication(), time.hour, time.minute)
        } else {
            // Without notification capability the reminder stays pending.
            DiagnosticLogStore.record(
                "REMINDER_DEFAULT_PENDING",
                "time=${time.normalized} availability=${availability.name}",
            )
        }
    }

    /**
     * These setters only write through the repository; the screen picks up the new value when
     * settingsFlow emits.
     */
    fun setAutoplay(value: Boolean) {
        viewModelScope.launch { repository.setAutoplay(value) }
    }

    fun setPronunciation(rate: Float, pitch: Float) {
        viewModelScope.launch { repository.setPronunciation(rate, pitch) }
    }

    fun setThemeMode(value: String) {
        viewModelScope.launch { repository.setThemeMode(value) }
    }

    fun setCustomBackgroundUri(value: String?) {
        viewModelScope.launch { repository.setCustomBackgroundUri(value) }
    }

    fun setCustomBackgroundOpacity(value: Float) {
        viewModelScope.launch { repository.setCustomBackgroundOpacity(value) }
    }

    fun saveAiConfiguration(enabled: Boolean, provider: String, model: String, apiKey: String?) {
        // Clears the study error first, because a validation failure here is reported through fail
        // into that same field.
        _study.update { it.copy(error = null) }
        viewModelScope.launch {
            runCatching {
                val models = AiProviderPresets.models(provider)
                val baseUrl = AiProviderPresets.defaultBaseUrl(provider)
                val selectedModel = model.trim()
                // Checks run only when enabling remote AI; each failed require throws with its
                // message, which onFailure passes to fail.
                if (enabled) {
                    require(provider == AiProviderPresets.DEEPSEEK || provider == AiProviderPresets.QWEN) { "请选择支持的服务商" }
                    require(baseUrl.startsWith("https://")) { "AI 接口必须使用 HTTPS" }
                    require(models.any { it.id == selectedModel }) { "请选择列表中的模型" }
                    require(!apiKey.isNullOrBlank() || aiCredentials.hasApiKey()) { "请填写 API Key" }
                }
                // A non-blank key is saved even when remote AI is being switched off.
                if (!apiKey.isNullOrBlank()) aiCredentials.setApiKey(apiKey)
                // Switching off stores the LOCAL provider with a blank base URL and model, which
                // currentAiCompanionApi treats as local.
                repository.setAiConfiguration(
                    enabled = enabled,
                    provider = if (enabled) provider else AiProviderPresets.LOCAL,
                    baseUrl = if (enabled) baseUrl else "",
                    model = if (enabled) selectedModel else ""
                )
                _aiHasApiKey.value = aiCredentials.hasApiKey()
                // Drops any reply or error shown for the previous configuration.
                _aiCompanion.value = AiCompanionUiState()
            }.onSuccess {
                _notice.value = if (enabled) "AI 伴学配置已保存" else "已切换为本地伴学"
            }.onFailure(::fail)
        }
    }

    fun clearAiApiKey() {
        // Only the stored key is removed; the provider settings stay as saved.
        aiCredentials.setApiKey(null)
        _aiHasApiKey.value = false
        _notice.value = "API Key 已从本机删除"
    }

    fun requestAiCompanion(request: AiCompanionRequest) {
        // Only one request at a time; starting a new one replaces any earlier reply or error.
        if (_aiCompanion.value.loading) return
        _aiCompanion.value = AiCompanionUiState(loading = true)
        viewModelScope.launch {
            // Every request carries the learning context gathered across all wordbooks.
            runCatching { currentAiCompanionApi().respond(withFullLearningProgress(request)) }
                .onSuccess { reply -> _aiCompanion.value = AiCompanionUiState(reply = reply) }
                .onFailure { error ->
                    _aiCompanion.value = AiCompanionUiState(error = error.message ?: "伴学建议暂时不可用")
                    DiagnosticLogStore.record("AI_COMPANION_ERROR", error.javaClass.simpleName)
                }
        }
    }

    fun sendAiTutorMessage(raw: String) {
        // User input is capped at 500 characters
        val text = raw.trim().take(500)
        if (text.isBlank() || _aiTutor.value.loading) return
        // A chat with no session id gets a new one on its first message; later messages reuse it.
        val sessionId = _aiTutor.value.sessionId ?: UUID.randomUUID().toString()
        val nextMessages = _aiTutor.value.messages + AiTutorMessage(fromUser = true, text = text)
        // The user's message appears at once with loading on, which blocks new sends, new chats,
        // opening and deleting until the reply arrives.
        _aiTutor.value = AiTutorUiState(sessionId = sessionId, messages = nextMessages, loading = true)
        viewModelScope.launch {
            // Saving before the network call keeps the user's message in history even if the
            // request fails.
            persistAiTutorSession(sessionId, nextMessages)
            // The whole conversation is sent each time, with user and assistant roles taken from
            // fromUser.
            val request = AiConversationRequest(
                nextMessages.map { AiConversationTurn(role = if (it.fromUser) "user" else "assistant", content = it.text) }
            )
            runCatching { currentAiCompanionApi().respond(withFullLearningProgress(request)) }
                .onSuccess { response ->
                    val updated = nextMessages + AiTutorMessage(fromUser = false, text = response.message)
                    // The new state has no loading flag, which re-enables sending, and the reply
                    // is saved together with the conversation.
                    _aiTutor.value = AiTutorUiState(sessionId = sessionId, messages = updated)
                    persistAiTutorSession(sessionId, updated)
                }
                .onFailure { error ->
                    _aiTutor.value = AiTutorUiState(
                        sessionId = sessionId,
                        messages = nextMessages,
                        error = error.message ?: "老师暂时没有回应，请稍后再试。"
                    )
                    DiagnosticLogStore.record("AI_TUTOR_ERROR", error.javaClass.simpleName)
                }
        }
    }

    fun startNewAiTutorChat() {
        if (_aiTutor.value.loading) return
        // Nothing is saved here; the new conversation gets its id and history entry on the first
        // send.
        _aiTutor.value = AiTutorUiState()
    }

    fun openAiTutorConversation(sessionId: String) {
        if (_aiTutor.value.loading) return
        viewModelScope.launch {
            // An unknown id ends the coroutine and leaves the current chat unchanged.
            val session = withContext(Dispatchers.IO) { findAiTutorSession(sessionId) } ?: return@launch
            _aiTutor.value = session.toUiState()
        }
    }

    fun deleteAiTutorConversation(sessionId: String) {
        if (_aiTutor.value.loading) return
        viewModelScope.launch {
            val remaining = deleteAiTutorSessions(sessionId)
            _aiTutorHistory.value = remaining.map { it.toHistoryItem() }
            // Deleting the open conversation resets the screen to an empty chat.
            if (_aiTutor.value.sessionId == sessionId) {
                _aiTutor.value = AiTutorUiState()
            }
        }
    }

    fun clearAiTutorChat() = startNewAiTutorChat()

    private fun restoreAiTutorHistory() {
        viewModelScope.launch {
            // At startup the history list is filled and the first session the store returns
            // becomes the open chat.
            val sessions = withContext(Dispatchers.IO) { restoreAiTutorSessions() }
            _aiTutorHistory.value = sessions.map { it.toHistoryItem() }
            sessions.firstOrNull()?.let { _aiTutor.value = it.toUiState() }
        }
    }

    private suspend fun persistAiTutorSession(
        sessionId: String,
        messages: List<AiTutorMessage>,
    ) {
        // Saves and then re-reads the list in one IO block, so the history shown includes this
        // save.
        val sessions = withContext(Dispatchers.IO) {
            aiChatHistory.save(
                StoredAiChatSession(
                    id = sessionId,
                    title = aiTutorConversationTitle(messages),
                    updatedAt = System.currentTimeMillis(),
                    messages = messages.map { StoredAiChatMessage(fromUser = it.fromUser, text = it.text) },
                ),
            )
            aiChatHistory.sessions()
        }
        _aiTutorHistory.value = sessions.map { it.toHistoryItem() }
    }
    /**
     * A stored session with no messages opens with AI_TUTOR_GREETING, so the chat is never empty
     * on screen.
     */
    private fun StoredAiChatSession.toUiState(): AiTutorUiState = AiTutorUiState(
        sessionId = id,
        messages = messages
            .map { stored -> AiTutorMessage(fromUser = stored.fromUser, text = stored.text) }
            .ifEmpty { listOf(AI_TUTOR_GREETING) },
    )

    private fun StoredAiChatSession.toHistoryItem(): AiTutorHistoryItem = AiTutorHistoryItem(
        sessionId = id,
        title = title,
        updatedAt = updatedAt,
        messageCount = messages.size,
    )

    /**
     * Builds the title from the first user message: whitespace runs collapse to one space, the
     * text is trimmed and cut to 28 characters; "  word\n  list " becomes "word list". With no
     * usable text, a default title is used.
     */
    private fun aiTutorConversationTitle(messages: List<AiTutorMessage>): String =
        messages.firstOrNull { it.fromUser }
            ?.text
            ?.replace(Regex("\\s+"), " ")
            ?.trim()
            ?.take(28)
            ?.takeIf { it.isNotBlank() }
            ?: "学习对话"

    /**
     * Builds a new remote client on every call from the latest settings, so configuration changes
     * apply to the next request without a restart.
     */
    private fun currentAiCompanionApi(): AiStudyCompanionApi {
        val current = settings.value
        if (!current.aiRemoteEnabled || current.aiProvider == AiProviderPresets.LOCAL) {
            return localAiCompanionApi
        }
        return OpenAiCompatibleStudyCompanionApi(
            AiRemoteConfiguration(
                baseUrl = current.aiBaseUrl.ifBlank { AiProviderPresets.defaultBaseUrl(current.aiProvider) },
                model = current.aiModel.ifBlank { AiProviderPresets.defaultModel(current.aiProvider) },
                apiKey = aiCredentials.apiKey().orEmpty(),
            ),
        )
    }

    // Attaches learning progress across all wordbooks to the request.
    private suspend fun withFullLearningProgress(request: AiCompanionRequest): AiCompanionRequest {
        val wordbooks = repository.allWordbooks()
        val wrong = repository.allUnresolvedWrong()
        val learned = repository.recentLearnedWordFacts()
        val wrongFacts = repository.recentWrongAnswerFacts()
        // A wrong word whose wordbook is not in this list gets an empty wordbook name.
        val wordbookNames = wordbooks.associate { it.id to it.name }

        // The counts here cover all wordbooks, unlike the home counters, which follow the stored
        // wordbook.
        val progress = AiLearningProgressContext(
            today = repository.allWordbooksTodayCounts().toAiContext(),
            lastSevenDays = repository.allWordbooksWeekCounts().toAiContext(),
            currentMonth = repository.allWordbooksMonthStatistics(YearMonth.now()).counts.toAiContext(),
            allTime = repository.allTimeCounts().toAiContext(),
            wordbooks = wordbooks.map {
                AiWordbookProgressContext(it.name, it.wordCount, it.learnedCount, it.dueCount, it.wrongCount, it.current, it.taskEnabled)
            },
            unresolvedWrongWords = wrong.map {
                AiWrongWordContext(it.spelling, it.meaning, it.wrongCount, wordbookNames[it.wordbookId].orEmpty())
            },
            recentLearnedWords = learned.map {
                AiWordLearningFactContext(it.spelling, it.meaning, it.wordbookName, it.answerCount, it.wrongCount, it.lastAnsweredAt)
            },
            wrongAnswerWords = wrongFacts.map {
                AiWordLearningFactContext(it.spelling, it.meaning, it.wordbookName, it.answerCount, it.wrongCount, it.lastAnsweredAt)
            },
        )

        // The when is used as an expression, so every request type must have a branch; each branch
        // copies the request with the same progress attached.
        return when (request) {
            is AiConversationRequest -> request.copy(learningProgress = progress)

            is AiDailyPlanRequest -> request.copy(learningProgress = progress)

            is AiWrongReviewRequest -> request.copy(learningProgress = progress)

            is AiWordExplanationRequest -> request.copy(learningProgress = progress)
        }
    }

    fun archiveWrong(wordbookId: String, wordId: Int, reason: String) {
        viewModelScope.launch {
            runCatching { repository.archiveWrong(wordbookId, wordId, reason) }
                .onSuccess {
                    // Only the exact reason "MASTERED" gets the mastered notice; any other reason
                    // gets the too-easy text.
                    _notice.value = if (reason == "MASTERED") "已标记掌握" else "已标记为太简单"
                    refresh()
                }
                .onFailure(::fail)
        }
    }

    fun restoreArchivedWrong(wordbookId: String, wordId: Int) {
        viewModelScope.launch {
            runCatching { repository.restoreArchivedWrong(wordbookId, wordId) }
                .onSuccess {
                    _notice.value = "已恢复到错题本"
                    refresh()
                }
                .onFailure(::fail)
        }
    }

    /**
     * Exports from the last loaded list rather than a new query; when allWordbooks is false it
     * keeps only rows of the current wordbook.
     */
    fun wrongBookExport(allWordbooks: Boolean): String {
        val rows = if (allWordbooks) _allWrongWords.value else _allWrongWords.value.filter { it.wordbookId == settings.value.wordbookId }
        return WrongBookExportCodec.encode(rows)
    }

    fun setDailyNewTarget(value: Int) {
        viewModelScope.launch {
            // Settings are read back immediately, without waiting for the flow, so the widget
            // update that follows uses the new target.
            repository.setDailyNewTarget(value)
            _settings.value = repository.currentSettings()
            ProgressWidgetUpdater.updateAll(getApplication())
        }
    }

    fun setDailyReviewTarget(value: Int) {
        viewModelScope.launch {
            repository.setDailyReviewTarget(value)
            _settings.value = repository.currentSettings()
            ProgressWidgetUpdater.updateAll(getApplication())
        }
    }

    fun setReminderTime(value: String) {
        // The time is checked before anything is launched; an invalid value only posts a format
        // notice.
        val time = parseReminderClockTime(value)
        if (time == null) {
            _notice.value = "提醒时间格式应为 HH:mm"
            return
        }
        viewModelScope.launch {
            // An active reminder is rescheduled; otherwise only the new time is stored.
            if (settings.value.reminderEnabled) {
                // An enabled reminder is rescheduled through enableReminderNow, which may store it
                // as pending if notifications are unavailable.
                enableReminderNow(time.normalized)
            } else {
                repository.setReminder(enabled = false, time = time.normalized)
                _notice.value = "提醒时间已设置为 ${time.normalized}"
            }
        }
    }

    fun sendTestReminder() {
        // force is passed on every call; when delivery fails, availability chooses the explanation
        // shown.
        val delivered = ReminderNotifications.show(getApplication(), force = true)
        val availability = ReminderNotifications.availability(getApplication())
        _notice.value = if (delivered) {
            "测试通知已发送，请检查通知栏"
        } else {
            reminderUnavailableMessage(availability)
        }
        DiagnosticLogStore.record(
            "REMINDER_TEST",
            "delivered=$delivered availability=${availability.name}",
        )
    }

    /**
     * Maps each availability state to the notice shown when a reminder cannot be delivered.
     */
    private fun reminderUnavailableMessage(availability: ReminderAvailability): String = when (availability) {
        ReminderAvailability.RUNTIME_PERMISSION_REQUIRED ->
            "每日提醒默认设为 20:00；授予通知权限后生效"
        ReminderAvailability.APP_NOTIFICATIONS_DISABLED ->
            "系统已关闭 TorvoZa 通知，请先打开系统通知设置"
        ReminderAvailability.CHANNEL_DISABLED ->
            "“学习提醒”通知类别已关闭，请在系统通知设置中打开"
        ReminderAvailability.AVAILABLE -> "提醒当前可用"
    }

    fun switchWordbook(value: String) {
        viewModelScope.launch {
            // refresh re-reads settings as well, so the home data follows the new wordbook.
            repository.switchWordbook(value)
            _settings.value = repository.currentSettings()
            refresh()
        }
    }

    fun createWordbook(name: String) {
        // Wordbook changes from here down are each followed by a full refresh, so lists and counts
        // reflect the change.
        viewModelScope.launch {
            repository.createWordbook(name)
            refresh()
        }
    }

    fun addWord(wordbookId: String, word: String, meaning: String) {
        viewModelScope.launch {
            try {
                // A rejected word is reported only through the notice, not through the study error
                // field.
                repository.addWord(wordbookId, WordImportEntry(word, meaning))
                _notice.value = "已添加 $word"
                refresh()
            } catch (error: Exception) {
                _notice.value = error.message ?: "添加失败"
            }
        }
    }

    fun renameWordbook(id: String, name: String) {
        viewModelScope.launch {
            repository.renameWordbook(id, name)
            refresh()
        }
    }

    fun setWordbookTaskEnabled(id: String, enabled: Boolean) {
        viewModelScope.launch {
            repository.setWordbookTaskEnabled(id, enabled)
            refresh()
        }
    }

    fun archiveWordbook(id: String) {
        viewModelScope.launch {
            repository.archiveWordbook(id)
            refresh()
        }
    }

    fun restoreWordbook(id: String) {
        viewModelScope.launch {
            repository.restoreWordbook(id)
            refresh()
        }
    }

    fun deleteWordbook(id: String) {
        viewModelScope.launch {
            repository.deleteWordbook(id)
            refresh()
        }
    }

    /**
     * Lets the statistics screen switch between all wordbooks and the current one, or change the
     * month; refresh resets it to the current wordbook and month.
     */
    fun refreshStatistics(allWordbooks: Boolean, month: YearMonth) {
        viewModelScope.launch { refreshStatisticsNow(allWordbooks, month) }
    }

    /**
     * Returns the new wordbook's id; the import runs in the caller's coroutine.
     */
    suspend fun importWordbook(name: String, entries: List<WordImportEntry>): String =
        repository.importWordbook(name, entries)

    fun prepareImport(preview: ParsedWordbook) {
        _importPreview.value = preview
        // Clears any earlier notice so an old message is not shown beside the new preview.
        _notice.value = null
    }

    fun cancelImport() {
        _importPreview.value = null
    }

    fun dismissPreviousCrash() {
        _previousCrash.value = null
    }

    fun reportNotice(message: String) {
        _notice.value = message
    }

    fun clearNotice() {
        _notice.value = null
    }

    fun confirmImportAndUse() {
        val preview = _importPreview.value ?: return
        viewModelScope.launch {
            try {
                // The new wordbook is switched to only after the import succeeds; the preview
                // stays if either step throws, so the user can confirm again.
                val id = repository.importWordbook(preview.name, preview.entries)
                repository.switchWordbook(id)
                _importPreview.value = null
                _notice.value = "已导入并切换到《${preview.name}》"
                refresh()
            } catch (e: Exception) {
                _notice.value = e.message ?: "导入失败"
                fail(e)
            }
        }
    }

    suspend fun createBackup(): String = repository.createBackup()

    fun prepareBackupRestore(raw: String) {
        // Inspection runs on IO; the raw text is kept only when the preview is built without an
        // error.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val preview = repository.inspectBackup(raw)
                pendingBackupRaw = raw
                _backupPreview.value = preview
            } catch (e: Exception) {
                _notice.value = e.message ?: "备份文件无效"
                fail(e)
            }
        }
    }

    fun cancelBackupRestore() {
        pendingBackupRaw = null
        _backupPreview.value = null
    }

    fun confirmBackupRestore() {
        val raw = pendingBackupRaw ?: return
        viewModelScope.launch {
            try {
                // After the restore the scheduled alarm is cancelled, which the notice tells the
                // user; the pending text is cleared only on success.
                repository.restoreBackup(raw)
                ReminderScheduler.cancel(getApplication())
                pendingBackupRaw = null
                _backupPreview.value = null
                _notice.value = "备份恢复完成；提醒已保持关闭，请按需重新开启"
                refresh()
            } catch (e: Exception) {
                _notice.value = e.message ?: "恢复失败，原数据未被替换"
                fail(e)
            }
        }
    }

    fun prepareLegacyBackupImport(raw: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The raw text is stored only after inspection succeeds, and an old notice is
                // cleared so it does not sit beside the preview.
                val preview = repository.inspectLegacyBackup(raw)
                pendingLegacyBackupRaw = raw
                _legacyBackupPreview.value = preview
                _notice.value = null
            } catch (e: Exception) {
                _notice.value = e.message ?: "旧版备份文件无效"
                fail(e)
            }
        }
    }

    fun cancelLegacyBackupImport() {
        pendingLegacyBackupRaw = null
        _legacyBackupPreview.value = null
    }

    fun confirmLegacyBackupImport() {
        val raw = pendingLegacyBackupRaw ?: return
        viewModelScope.launch {
            try {
                // Reported counts come from the import result and go into both the notice and the
                // diagnostic log.
                val result = repository.importLegacyBackup(raw)
                pendingLegacyBackupRaw = null
                _legacyBackupPreview.value = null
                _notice.value = "旧版数据已增量导入：${result.wordbooksImported} 本词书、${result.wordsImported} 个词、${result.wrongStatesImported} 个错题；旧会话/统计/运行日志未导入"
                DiagnosticLogStore.record("LEGACY_IMPORT", "books=${result.wordbooksImported} words=${result.wordsImported} wrong=${result.wrongStatesImported} settings=${result.settingsImported} ignored=${result.ignoredSections.joinToString(",")}")
                refresh()
            } catch (e: Exception) {
                _notice.value = e.message ?: "旧版数据导入失败，现有 Native 数据未被删除"
                fail(e)
            }
        }
    }

    private fun beginCommit(question: StudyQuestion, correct: Boolean) {
        // A LOW_ENERGY session labels every commit as a low-energy review; otherwise the label
        // follows the card type.
        val mode = if (_study.value.source == StudySource.LOW_ENERGY) "low_energy_review" else when (question.candidateType) {
            StudyCandidateType.NEW -> "new_word"
            StudyCandidateType.REVIEW -> "scheduled_review"
            StudyCandidateType.RETRY -> "wrong_review"
            StudyCandidateType.FREE -> "free_study"
        }
        // Captures the time and local date when the commit starts, not when the write finishes.
        val attempt = AnswerAttempt(question.attemptId, question.word, question.candidateType, correct, mode, System.currentTimeMillis(), LocalDate.now().toString())
        currentAttempt = attempt
        // A new attempt is not yet counted; recordCompletedAttempt sets this once the write is
        // confirmed.
        currentAttemptRecorded = false
        // The write runs on IO without being awaited here; continueStudy or finishStudyExit awaits
        // it.
        currentCommit = viewModelScope.async(Dispatchers.IO) {
            val started = System.nanoTime()
            // Duration uses integer division of nanoseconds, so 12,500,000 ns logs as 12 ms.
            repository.commitAnswer(attempt).also { DiagnosticLogStore.record("ANSWER_COMMIT_END", "attemptId=${attempt.attemptId} durationMs=${(System.nanoTime() - started) / 1_000_000}") }
        }
        DiagnosticLogStore.record("ANSWER_COMMIT_START", "attemptId=${attempt.attemptId}")
    }

    /**
     * Counts the current attempt once: answers always rises by 1, correct or wrong by 1, and
     * exactly one type bucket by 1. For example, a wrong RETRY attempt adds 1 to answers, 1 to
     * wrong and 1 to retries.
     */
    private fun recordCompletedAttempt() {
        if (currentAttemptRecorded) return
        val attempt = currentAttempt ?: return
        sessionSummary = sessionSummary.copy(
            answers = sessionSummary.answers + 1,
            correct = sessionSummary.correct + if (attempt.correct) 1 else 0,
            wrong = sessionSummary.wrong + if (!attempt.correct) 1 else 0,
            newWords = sessionSummary.newWords + if (attempt.candidateType == StudyCandidateType.NEW) 1 else 0,
            reviews = sessionSummary.reviews + if (attempt.candidateType == StudyCandidateType.REVIEW) 1 else 0,
            retries = sessionSummary.retries + if (attempt.candidateType == StudyCandidateType.RETRY) 1 else 0,
            free = sessionSummary.free + if (attempt.candidateType == StudyCandidateType.FREE) 1 else 0
        )
        currentAttemptRecorded = true
    }

    /**
     * Runs without blocking continueStudy, so moving to the next question does not wait for the
     * counters.
     */
    private fun refreshProgress() {
        viewModelScope.launch { runCatching { refreshProgressNow() }.onFailure(::fail) }
    }
    /**
     * A lighter reload than refresh: it skips settings, month, archived words and statistics, and
     * an exception propagates to the caller.
     */
    private suspend fun refreshProgressNow() {
        val bookId = settings.value.wordbookId
        _today.value = repository.todayCounts(bookId)
        _week.value = repository.weekCounts(bookId)
        _wrongWords.value = repository.unresolvedWrong(bookId)
        _allWrongWords.value = repository.allUnresolvedWrong()
        _wordbooks.value = repository.allWordbooks()
        _eventCount.value = repository.eventCount()
        ProgressWidgetUpdater.updateAll(getApplication())
        DiagnosticLogStore.record("PROGRESS_REFRESH", "new=${_today.value.newAnswers} review=${_today.value.reviewAnswers} answers=${_today.value.answers}")
    }


    private suspend fun awaitCurrentCommit() {
        val deferred = currentCommit ?: return
        try {
            deferred.await()
        } catch (error: Throwable) {
            // The in-flight commit failed. Re-commit the retained attempt on the IO
            // dispatcher, or rethrow when there is no attempt to retry.
            val attempt = currentAttempt ?: throw error
            // The retry replaces currentCommit, so later awaits reuse it instead of writing again;
            // a failed retry propagates.
            val retry = viewModelScope.async(Dispatchers.IO) {
                repository.commitAnswer(attempt)
            }
            currentCommit = retry
            retry.await()
        }
    }

    private suspend fun awaitCurrentResolution() {
        try {
            // With no resolution it returns at once without awaiting the commit; submitSpelling
            // sets a resolution whenever it moves to READY_TO_CONTINUE.
            currentResolution?.await()
        } catch (error: Throwable) {
            // A failed resolution falls back to awaiting (and, if needed, retrying)
            // the commit.
            awaitCurrentCommit()
        }
    }

    /**
     * Logs the failure and shows the same text in the study error field.
     */
    private fun fail(error: Throwable) {
        // Errors with no message fall back to the exception class name.
        val message = error.message ?: error::class.java.simpleName
        DiagnosticLogStore.record("DB_ERROR", message)
        _study.update {
            it.copy(
                error = message,
            )
        }
    }

    internal suspend fun continueStudy(
        previousPhase: StudyPhase,
        visible: StudyUiState
    ) {
        try {
            // Leaving READY_TO_CONTINUE waits on the resolution, which includes the commit; the
            // other phases await the commit directly.
            if (previousPhase == StudyPhase.READY_TO_CONTINUE) {
                awaitCurrentResolution()
            } else {
                awaitCurrentCommit()
            }
            // The tally changes only after the write has been confirmed.
            recordCompletedAttempt()
            refreshProgress()
            // A missing engine or an advance that returns false ends the session.
            val moved = engine?.advance() == true
            val next = if (moved) engine?.question() else null
            if (next == null) {
                // At completion the checkpoint is deleted, but engine and the start flag stay set,
                // so no new session starts until clearStudyMemory runs.
                repository.clearActiveStudySession()
                activeSession = null
                refresh()
                DiagnosticLogStore.record("SESSION_COMPLETE")
                _study.value = StudyUiState(
                    StudyPhase.SESSION_COMPLETE, null, engine?.index ?: 0, engine?.total ?: 0, source = visible.source,
                    summary = sessionSummary
                )
            } else {
                // Clears the finished attempt so the next answer starts a new commit.
                currentCommit = null
                currentResolution = null
                currentAttempt = null
                currentAttemptRecorded = false
                // Saves the new index and tally into the checkpoint, so a resumed session opens at
                // the question about to be shown.
                activeSession = activeSession?.copy(
                    index = engine?.index ?: 0,
                    answers = sessionSummary.answers,
                    correct = sessionSummary.correct,
                    wrong = sessionSummary.wrong,
                    newWords = sessionSummary.newWords,
                    reviews = sessionSummary.reviews,
                    retries = sessionSummary.retries,
                    free = sessionSummary.free
                )?.also { session -> repository.saveActiveStudySession(session) }
                DiagnosticLogStore.record(
                    "NEXT_QUESTION_RENDERED",
                    "attemptId=${next.attemptId}"
                )
                // The next RETRY card opens in spelling correction, just as it does at session
                // start.
                _study.value = StudyUiState(
                    if (next.candidateType == StudyCandidateType.RETRY) {
                    StudyPhase.SPELLING_CORRECTION
                } else StudyPhase.QUESTION, next, engine?.index ?: 0, engine?.total ?: 0, source = visible.source
                )
            }
        } catch (error: Exception) {
            fail(error)
            // Returns to the phase that was left, using the state shown before loading, and adds
            // the error, so tapping continue again retries the same wait.
            _study.value = visible.copy(
                phase = previousPhase, error = error.message ?: "保存失败"
            )
        } finally {
            // Cleared even after a failure, so continue can be tapped again.
            continuing = false
        }
    }

    /**
     * Turns a reminder on for the given time. When notifications are unavailable it stores the
     * preference and leaves nothing scheduled; otherwise it schedules first and stores second, and
     * any failure in either step stores the reminder as off and cancels the alarm.
     */
    private suspend fun enableReminderNow(value: String) {
        val time = parseReminderClockTime(value)
        if (time == null) { _notice.value = "提醒时间格式应为 HH:mm"; return }
        val normalized = time.normalized
        val availability = ReminderNotifications.availability(getApplication())
        if (availability != ReminderAvailability.AVAILABLE) {
            // Store the requested reminder but keep nothing scheduled until notifications are available.
            repository.setReminder(true, normalized)
            ReminderScheduler.cancel(getApplication())
            _notice.value = reminderUnavailableMessage(availability)
            DiagnosticLogStore.record("REMINDER_ENABLE_PENDING", availability.name)
            return
        }
        runCatching {
            ReminderScheduler.schedule(
                getApplication(),
                time.hour,
                time.minute
            )
            repository.setReminder(true, normalized)
        }.onSuccess {
            _notice.value = "每日提醒已开启；系统可能延迟几分钟送达"
            DiagnosticLogStore.record("REMINDER_ENABLE", "time=$normalized")
        }.onFailure { error ->
            repository.setReminder(false, normalized)
            ReminderScheduler.cancel(getApplication())
            _notice.value = "提醒调度失败：${error.message ?: error::class.java.simpleName}"
            fail(error)
        }
    }

    /**
     * Errors are caught here and reported through fail, so a failed statistics load does not stop
     * refresh.
     */
    private suspend fun refreshStatisticsNow(
        allWordbooks: Boolean,
        month: YearMonth,
    ) {
        try {
            // With allWordbooks the month argument applies across all wordbooks; otherwise every
            // count follows the stored wordbook.
            if (allWordbooks) {
                _statisticsToday.value = repository.allWordbooksTodayCounts()
                _statisticsWeek.value = repository.allWordbooksWeekCounts()
                _statisticsMonth.value = repository.allWordbooksMonthStatistics(month)
            } else {
                val wordbookId = settings.value.wordbookId
                _statisticsToday.value = repository.todayCounts(wordbookId)
                _statisticsWeek.value = repository.weekCounts(wordbookId)
                _statisticsMonth.value = repository.monthStatistics(wordbookId, month)
            }
        } catch (e: Exception) {
            fail(e)
        }
    }

    /**
     * Returns the list after the deletion so the caller can replace the history in one step.
     */
    private suspend fun deleteAiTutorSessions(
        sessionId: String
    ): List<StoredAiChatSession> = withContext(Dispatchers.IO) {
        aiChatHistory.delete(sessionId)
        aiChatHistory.sessions()
    }

    /**
     * Linear search over every stored session; its caller runs it on IO.
     */
    private suspend fun findAiTutorSession(sessionId: String): StoredAiChatSession? {
        return aiChatHistory.sessions().firstOrNull { it.id == sessionId }
    }

    /**
     * Returns the sessions in the store's own order; the first one becomes the open chat at
     * startup.
     */
    private suspend fun restoreAiTutorSessions(): List<StoredAiChatSession> {
        return aiChatHistory.sessions()
    }
}

/**
 * A FlowCollector that copies each emitted settings value into the view model's settings flow,
 * with none of the pending-reminder handling done by the init collector.
 */
private class SettingsCollector(
    private val model: TorvoZaViewModel
) : FlowCollector<TorvoZaSettings> {
    override suspend fun emit(value: TorvoZaSettings) {
        model._settings.value = value
    }
}

/**
 * A FlowCollector that stores each emitted wrong-word list as it comes, without the
 * ReviewOrganizer sorting applied by the init collector.
 */
private class WrongWordsCollector(
    private val model: TorvoZaViewModel
) : FlowCollector<List<WordWithWrong>> {
    override suspend fun emit(value: List<WordWithWrong>) {
        model._wrongWords.value = value
    }
}
