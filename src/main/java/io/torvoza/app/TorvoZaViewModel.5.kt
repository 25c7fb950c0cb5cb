package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.repository.ActiveStudySession
import io.torvoza.app.data.repository.AnswerAttempt
import io.torvoza.app.data.repository.AnswerCommitResult
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.data.settings.TorvoZaSettings
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.domain.study.StudyCandidateType
import io.torvoza.app.domain.study.StudyEngine
import io.torvoza.app.domain.study.StudyPhase
import io.torvoza.app.domain.study.StudyQuestion
import io.torvoza.app.reminder.ReminderAvailability
import io.torvoza.app.reminder.ReminderNotifications
import io.torvoza.app.reminder.ReminderScheduler
import io.torvoza.app.reminder.parseReminderClockTime
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the study flow and reminder settings; the study fields below are reset together by
 * clearStudyMemory when a session ends or is exited.
 */
class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    internal lateinit var repository: TorvoZaRepository
    private lateinit var settings: StateFlow<TorvoZaSettings>
    lateinit var _study: MutableStateFlow<StudyUiState>
    lateinit var _notice: MutableStateFlow<String?>
    internal var engine: StudyEngine? = null
    internal var currentCommit: Deferred<AnswerCommitResult>? = null
    internal var currentResolution: Deferred<Unit>? = null
    internal var currentAttempt: AnswerAttempt? = null
    internal var currentAttemptRecorded: Boolean = false
    internal var continuing: Boolean = false
    private var sessionStartRequested: Boolean = false
    internal var activeSession: ActiveStudySession? = null
    private var pendingReminderEnable: Boolean = false

    /** Commits the chosen answer and shows its feedback. */
    fun answer(option: String) {
        val current = _study.value
        val question = current.question ?: return
        // Only the question phase accepts an answer, so taps during feedback never start a second
        // commit.
        if (current.phase != StudyPhase.QUESTION) return
        val correct = option == question.word.meaning
        DiagnosticLogStore.record("ANSWER_SELECTED", "attemptId=${question.attemptId} correct=$correct")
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
        _study.update { it.copy(spellingInput = value, spellingWrong = false) }
    }

    fun submitSpelling() {
        val current = _study.value
        val question = current.question ?: return
        if (current.phase != StudyPhase.ANSWER_FEEDBACK_WRONG && current.phase != StudyPhase.SPELLING_CORRECTION) return
        // Leading and trailing spaces and case are ignored, so " Apple " matches "apple".
        val spellingCorrect = current.spellingInput.trim().equals(question.word.spelling, ignoreCase = true)
        // No commit exists yet if none was started for this question; it counts as correct only
        // for a retry candidate spelled right.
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
                Unit
            }
            _study.value = current.copy(phase = StudyPhase.READY_TO_CONTINUE, spellingWrong = false, warning = null)
        } else {
            _study.value = current.copy(phase = StudyPhase.SPELLING_CORRECTION, spellingWrong = true)
        }
    }

    fun continueStudy() {
        val current = _study.value
        val expectedPhase = when {
            current.phase == StudyPhase.ANSWER_FEEDBACK_CORRECT -> current.phase
            current.phase == StudyPhase.READY_TO_CONTINUE -> current.phase
            // Low-energy answers never enter spelling; this is the only wrong-feedback
            // exception, so ordinary study cannot bypass the correction gate.
            current.source == "low-energy" &&
                current.phase == StudyPhase.ANSWER_FEEDBACK_WRONG -> current.phase
            else -> return
        }
        // Guards against double taps while the next question loads; it is reset after the work
        // finishes, whether or not it failed.
        if (continuing) return
        continuing = true
        DiagnosticLogStore.record("CONTINUE_TAP", "attemptId=${currentAttempt?.attemptId ?: "none"}")
        _study.value = current.copy(phase = StudyPhase.LOADING_NEXT, warning = null)
        viewModelScope.launch {
            runCatching {
                // For a low-energy wrong answer there is no resolution to await, and
                // recordCompletedAttempt is not called.
                val warning = if (expectedPhase == StudyPhase.ANSWER_FEEDBACK_WRONG) {
                    // Low-energy study has no spelling step.
                    null
                } else {
                    currentResolution?.await()
                    recordCompletedAttempt()
                    // Computed before sessionStartRequested is set, so it is true only on the
                    // first continue of a study session.
                    val shouldRetrySession =
                        !sessionStartRequested && activeSession?.type == SESSION_TYPE_STUDY
                    try {
                        val sessionId = activeSession?.sessionId ?: return@launch
                        sessionStartRequested = true
                        repository.ensureVisualAssets()
                        DiagnosticLogStore.record("ROUTE_RETRY_START", "session=$sessionId")
                        repository.recordSessionStart(sessionId, repository.boundedStartupResourceFingerprint(split = shouldRetrySession))
                        null
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (exception: Throwable) {
                        DiagnosticLogStore.record("ROUTE_RETRY_START_FAILED", exception.message ?: exception.toString())
                        val suffix = if (shouldRetrySession) {
                            "，已退回当前整段；素材加载失败不会中断记录"
                        } else {
                            "，素材加载失败不会中断记录"
                        }
                        "已记录；下一轮会重试加载素材$suffix"
                    }
                }
                val direction = repository.nextDirection(activeSession?.type ?: SESSION_TYPE_STUDY)
                val nextQuestion = engine?.nextQuestion(direction)
                // With no next question, the session is cleared before COMPLETED is shown; the
                // warning goes to the notice because no question is left to carry it.
                if (nextQuestion == null) {
                    _notice.value = warning
                    repository.clearActiveStudySession()
                    refreshProgressNow()
                    clearStudyMemory()
                    openPhase(current.section, StudyPhase.COMPLETED, current.source)
                    return@runCatching
                }
                openQuestion(nextQuestion, current.section, current.source, warning)
            }.onFailure(::fail)
            continuing = false
        }
    }

    suspend fun finishStudyExit(): Boolean {
        val failure = runCatching {
            // Finish the pending write before the checkpoint is cleared.
            if (currentResolution != null) {
                awaitCurrentResolution()
            } else if (currentCommit != null) {
                awaitCurrentCommit()
            }
            recordCompletedAttempt()
        }.exceptionOrNull()
        // On failure the active session is kept and false is returned, so the checkpoint survives.
        if (failure != null) {
            fail(failure)
            return false
        }
        repository.clearActiveStudySession()
        refreshProgressNow()
        clearStudyMemory()
        return true
    }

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
        viewModelScope.launch {
            // A time that fails to parse leaves both the alarm and the stored setting unchanged.
            val clockTime = parseReminderClockTime(time) ?: return@launch
            ReminderScheduler.schedule(getApplication(), clockTime.hour, clockTime.minute)
            repository.setReminder(true, clockTime.normalized)
        }
    }

    /** Marks a reminder opt-in that waits for the notification permission result. */
    fun requestReminderEnable() {
        pendingReminderEnable = true
    }

    /** Completes or stores a pending reminder opt-in once the permission result arrives. */
    fun onNotificationPermissionResult(granted: Boolean) {
        // The pending flag is cleared on both results; a result that arrives with nothing pending
        // is ignored.
        if (pendingReminderEnable && granted) enableReminder()
        if (pendingReminderEnable && !granted) {
            // Denial still keeps the reminder preference.
            viewModelScope.launch { repository.setReminder(true, settings.value.reminderTime) }
            _notice.value = "已保留每日 20:00 提醒偏好；授予通知权限后生效"
            DiagnosticLogStore.record("REMINDER_ENABLE_DENIED", "permission")
        }
        pendingReminderEnable = false
    }

    fun disableReminder() {
        viewModelScope.launch {
            // The preference is stored as off before the alarm is cancelled.
            repository.setReminder(false, settings.value.reminderTime)
            ReminderScheduler.cancel(getApplication())
        }
    }

    /** Silently reconciles only Android alarm/notification prerequisites, never reminder preference. */
    fun reconcileReminderAvailability() {
        if (!settings.value.reminderEnabled) return
        val availability = ReminderNotifications.availability(getApplication())
        // Only the alarm is cancelled; reminderEnabled stays true, so a later call reschedules
        // once notifications become available.
        if (availability != ReminderAvailability.AVAILABLE) {
            ReminderScheduler.cancel(getApplication())
            DiagnosticLogStore.record("REMINDER_PENDING_UNAVAILABLE", availability.name)
            return
        }
        val time = parseReminderClockTime(settings.value.reminderTime) ?: return
        ReminderScheduler.schedule(getApplication(), time.hour, time.minute)
    }

    private fun initializeReminderOnStart(current: TorvoZaSettings) {
        if (!current.reminderEnabled) return
        val availability = ReminderNotifications.availability(getApplication())
        // An unparseable time returns before anything is scheduled or logged.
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

    fun setAutoplay(value: Boolean) {
        viewModelScope.launch { repository.setAutoplay(value) }
    }

    fun setPronunciation(rate: Float, pitch: Float) {
        viewModelScope.launch { repository.setPronunciation(rate, pitch) }
    }
}
