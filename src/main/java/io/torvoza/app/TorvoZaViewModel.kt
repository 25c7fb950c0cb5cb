package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.backup.BackupPreview
import io.torvoza.app.data.local.ArchivedWrongWord
import io.torvoza.app.data.local.StudyCounts
import io.torvoza.app.data.local.WordWithWrong
import io.torvoza.app.data.local.WordbookSummary
import io.torvoza.app.data.importer.ParsedWordbook
import io.torvoza.app.data.migration.LegacyBackupPreview
import io.torvoza.app.data.repository.ActiveStudySession
import io.torvoza.app.data.repository.AnswerAttempt
import io.torvoza.app.data.repository.AnswerCommitResult
import io.torvoza.app.data.repository.StatisticsSnapshot
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.data.settings.AiChatHistoryStore
import io.torvoza.app.data.settings.AiCredentialStore
import io.torvoza.app.data.settings.TorvoZaSettings
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.domain.companion.AiStudyCompanionApi
import io.torvoza.app.domain.companion.LocalAiStudyCompanionApi
import io.torvoza.app.domain.study.StudyEngine
import io.torvoza.app.update.UpdateChecker
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the screen state as read-only StateFlows backed by private or internal mutable flows; init
 * starts the data, settings and crash-report loads.
 */
class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast only succeeds when the manifest's application class is TorvoZaApplication; any
     * other Application throws ClassCastException here.
     */
    private val app = application as TorvoZaApplication
    internal val repository: TorvoZaRepository = app.container.repository
    private val localAiCompanionApi: AiStudyCompanionApi = LocalAiStudyCompanionApi()
    private val aiCredentials: AiCredentialStore = app.container.aiCredentials
    internal val aiChatHistory: AiChatHistoryStore = app.container.aiChatHistory
    private val updateChecker: UpdateChecker = app.container.updateChecker
    private var pendingBackupRaw: String? = null
    private var pendingLegacyBackupRaw: String? = null
    private var sessionStartRequested = false
    private var pendingReminderEnable = false
    internal var activeSession: ActiveStudySession? = null
    internal var engine: StudyEngine? = null
    internal var currentCommit: Deferred<AnswerCommitResult>? = null
    internal var currentResolution: Deferred<Unit>? = null
    internal var continuing = false
    internal var currentAttempt: AnswerAttempt? = null
    internal var currentAttemptRecorded = false
    internal var sessionSummary = StudySessionSummary()

    internal val _study = MutableStateFlow(StudyUiState())
    val study: StateFlow<StudyUiState> = _study.asStateFlow()
    internal val _settings = MutableStateFlow(TorvoZaSettings())
    val settings: StateFlow<TorvoZaSettings> = _settings.asStateFlow()
    /**
     * Counts start at zero so collectors have a value before any data has been loaded.
     */
    private val _today = MutableStateFlow(StudyCounts(0, 0, 0, 0))
    val today: StateFlow<StudyCounts> = _today.asStateFlow()
    private val _week = MutableStateFlow(StudyCounts(0, 0, 0, 0))
    val week: StateFlow<StudyCounts> = _week.asStateFlow()
    private val _month = MutableStateFlow(StatisticsSnapshot(StudyCounts(0, 0, 0, 0), emptyList()))
    val month: StateFlow<StatisticsSnapshot> = _month.asStateFlow()
    internal val _wrongWords = MutableStateFlow<List<WordWithWrong>>(emptyList())
    val wrongWords: StateFlow<List<WordWithWrong>> = _wrongWords.asStateFlow()
    private val _allWrongWords = MutableStateFlow<List<WordWithWrong>>(emptyList())
    val allWrongWords: StateFlow<List<WordWithWrong>> = _allWrongWords.asStateFlow()
    private val _archivedWrongWords = MutableStateFlow<List<ArchivedWrongWord>>(emptyList())
    val archivedWrongWords: StateFlow<List<ArchivedWrongWord>> = _archivedWrongWords.asStateFlow()
    internal val _statisticsToday = MutableStateFlow(StudyCounts(0, 0, 0, 0))
    val statisticsToday: StateFlow<StudyCounts> = _statisticsToday.asStateFlow()
    internal val _statisticsWeek = MutableStateFlow(StudyCounts(0, 0, 0, 0))
    val statisticsWeek: StateFlow<StudyCounts> = _statisticsWeek.asStateFlow()
    internal val _statisticsMonth = MutableStateFlow(StatisticsSnapshot(StudyCounts(0, 0, 0, 0), emptyList()))
    val statisticsMonth: StateFlow<StatisticsSnapshot> = _statisticsMonth.asStateFlow()
    private val _wordbooks = MutableStateFlow<List<WordbookSummary>>(emptyList())
    val wordbooks: StateFlow<List<WordbookSummary>> = _wordbooks.asStateFlow()
    private val _eventCount = MutableStateFlow(0)
    val eventCount: StateFlow<Int> = _eventCount.asStateFlow()
    private val _importPreview = MutableStateFlow<ParsedWordbook?>(null)
    val importPreview: StateFlow<ParsedWordbook?> = _importPreview.asStateFlow()
    internal val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()
    private val _aiCompanion = MutableStateFlow(AiCompanionUiState())
    private val _previousCrash = MutableStateFlow<String?>(null)
    val previousCrash: StateFlow<String?> = _previousCrash.asStateFlow()
    val aiCompanion: StateFlow<AiCompanionUiState> = _aiCompanion.asStateFlow()
    private val _update = MutableStateFlow(UpdateUiState())
    val update: StateFlow<UpdateUiState> = _update.asStateFlow()
    private val _aiTutor = MutableStateFlow(AiTutorUiState())
    val aiTutor: StateFlow<AiTutorUiState> = _aiTutor.asStateFlow()
    private val _aiTutorHistory = MutableStateFlow<List<AiTutorHistoryItem>>(emptyList())
    val aiTutorHistory: StateFlow<List<AiTutorHistoryItem>> = _aiTutorHistory.asStateFlow()
    /**
     * Read once when the ViewModel is built; this flow does not follow later changes to the
     * credential store by itself.
     */
    private val _aiHasApiKey = MutableStateFlow(aiCredentials.hasApiKey())
    val aiHasApiKey: StateFlow<Boolean> = _aiHasApiKey.asStateFlow()
    private val _backupPreview = MutableStateFlow<BackupPreview?>(null)
    val backupPreview: StateFlow<BackupPreview?> = _backupPreview.asStateFlow()
    private val _legacyBackupPreview = MutableStateFlow<LegacyBackupPreview?>(null)
    val legacyBackupPreview: StateFlow<LegacyBackupPreview?> = _legacyBackupPreview.asStateFlow()

    init {
        DiagnosticLogStore.record(
            "RUNTIME_BUILD_IDENTITY",
            BuildIdentity.asLine(),
        )
        // Runs synchronously in init, before any of the launched coroutines below.
        restoreAiTutorHistory()
        // Surface a crash report left over from the previous run, if any.
        viewModelScope.launch(Dispatchers.IO) {
            DiagnosticLogStore.consumeCrashReport()?.let { _previousCrash.value = it }
        }
        // Seeding must finish before settings are read and refresh runs, so the first load sees a
        // seeded database; any failure goes to fail() rather than crashing the scope.
        viewModelScope.launch {
            try {
                repository.ensureSeed()
                val currentSettings = repository.currentSettings()
                initializeReminderOnStart(currentSettings)
                refresh()
            } catch (error: Exception) {
                fail(error)
            }
        }
        viewModelScope.launch {
            // The sort mode and the clock are read on each emission, so changing reviewSortMode
            // alone leaves the list in its old order until the next emission.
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
                // Stage and daily limit are copied into the study state only while Idle, so a
                // session in progress keeps the values it started with.
                if (_study.value.phase == StudyPhase.Idle) {
                    _study.value = _study.value.copy(
                        stage = current.essentialStage,
                        dailyNewLimit = current.dailyNewLimit,
                    )
                }
                // If an enable was requested but the stored settings come back with reminders off,
                // the notice is posted once and the flag is cleared so later emissions stay quiet.
                if (pendingReminderEnable && !current.reminderEnabled) {
                    pendingReminderEnable = false
                    _notice.value = "無法儲存每日提醒設定，已關閉提醒。"
                }
            }
        }
        checkForUpdate(false)
    }

}
