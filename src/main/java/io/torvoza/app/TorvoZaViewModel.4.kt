package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.repository.ActiveStudySession
import io.torvoza.app.data.repository.ActiveStudySessionCard
import io.torvoza.app.data.repository.AnswerAttempt
import io.torvoza.app.data.repository.AnswerCommitResult
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.data.settings.TorvoZaSettings
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.domain.study.StudyCandidate
import io.torvoza.app.domain.study.StudyCandidateType
import io.torvoza.app.domain.study.StudyEngine
import io.torvoza.app.domain.study.StudyPhase
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    val repository: TorvoZaRepository = TorvoZaAppContainer.repository

    /**
     * Eager sharing keeps settings.value readable synchronously; before the first combined
     * emission it holds default TorvoZaSettings.
     */
    private val settings: StateFlow<TorvoZaSettings> = combine(
        repository.settings,
        repository.commandFeedback,
    ) { value, feedback -> value.copy(commandFeedback = feedback) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, TorvoZaSettings())
    private val _study = MutableStateFlow(StudyUiState())
    private var engine: StudyEngine? = null
    private var activeSession: ActiveStudySession? = null
    private var sessionStartRequested = false
    private var sessionSummary = StudySessionSummary()
    private var currentCommit: Deferred<AnswerCommitResult>? = null
    private var currentResolution: Deferred<Unit>? = null
    private var currentAttempt: AnswerAttempt? = null
    private var currentAttemptRecorded = false

    fun startRoute(source: String, date: String?, wordbookId: String?) {
        // A running or pending session makes later route starts no-ops, including for a different
        // source.
        if (engine != null || sessionStartRequested) return
        when (source) {
            "free" -> startFreeStudy(wordbookId ?: settings.value.wordbookId)
            "home-review" -> startHomeReviewStudy(wordbookId ?: settings.value.wordbookId)
            "home-new" -> startHomeNewStudy(wordbookId ?: settings.value.wordbookId)
            "wordbooks" -> startWordbookStudy(wordbookId ?: settings.value.wordbookId)
            "low-energy" -> startLowEnergyStudy(wordbookId ?: settings.value.wordbookId)
            "statistics" -> date?.takeIf(String::isNotBlank)?.let { startDateStudy(it, wordbookId ?: settings.value.wordbookId) }
            "wrong" -> if (date.isNullOrBlank()) {
                startWrongStudy(wordbookId ?: settings.value.wordbookId)
            } else {
                startWrongDateStudy(date, wordbookId ?: settings.value.wordbookId)
            }
            else -> startStudy()
        }
    }

    private fun startStudySession(
        source: String,
        targetDate: String? = null,
        wordbookId: String,
        loadCards: suspend () -> List<StudyCandidate>,
    ) {
        if (engine != null || sessionStartRequested) return
        // Set before launching so repeated startRoute calls during loading cannot start a second
        // session.
        sessionStartRequested = true
        viewModelScope.launch {
            _study.value = StudyUiState(
                phase = StudyPhase.LOADING_NEXT,
                previousCandidateType = source,
            )
            try {
                repository.ensureSeed()
                // ISO string such as 2024-05-01, compared as text with the saved record's
                // localDate.
                val today = LocalDate.now().toString()
                // A saved session is resumed only for the same route; daily routes also require the same day.
                val activeRecord = repository.activeStudySession()?.takeUnless { record ->
                    record.source != source ||
                        record.wordbookId != wordbookId ||
                        record.targetDate != targetDate ||
                        (source in setOf("home", "home-review", "home-new", "low-energy") && record.localDate != today)
                }
                val restoredCards = activeRecord
                    ?.let { repository.restoreStudyCandidates(it) }
                    .orEmpty()
                // Resume only when every saved card was restored; a size mismatch means some saved
                // card no longer resolves, so a fresh set is loaded instead.
                val restored = activeRecord?.takeIf { restoredCards.size == it.cards.size }
                val cards = if (restored != null) restoredCards else loadCards()
                // Reusing the saved id and index lets a resumed session continue where it left
                // off; a new session starts at index 0.
                val sessionId = restored?.sessionId ?: UUID.randomUUID().toString()
                val startIndex = restored?.index ?: 0
                // Counters carry over from the saved record so the summary counts answers from
                // before the resume.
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
                // The word pool comes from the first card's wordbook, falling back to the route's
                // id when there are no cards.
                val repositoryWordbookId = cards.firstOrNull()?.word?.wordbookId ?: wordbookId
                val studyWordPool = repository.studyWordPool(repositoryWordbookId)
                engine = StudyEngine(
                    cards.map { it.word },
                    cards.associate { it.word.wordId to it.type },
                    studyWordPool,
                    sessionId, startIndex,
                )
                val summary = sessionSummary
                // An empty card list saves no active session; the state then falls to
                // SESSION_COMPLETE unless the engine still yields a question.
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
                // Per-answer state is cleared so nothing from a previous session leaks into the
                // first answer.
                currentCommit = null
                currentResolution = null
                currentAttempt = null
                currentAttemptRecorded = false
                val first = engine?.question()
                _study.value = if (first != null) {
                    StudyUiState(
                        phase = if (first.candidateType == StudyCandidateType.RETRY) {
                            StudyPhase.SPELLING_CORRECTION
                        } else {
                            StudyPhase.QUESTION
                        },
                        question = first,
                        total = engine?.total ?: 0,
                        previousCandidateType = source,
                    )
                } else {
                    StudyUiState(
                        phase = StudyPhase.SESSION_COMPLETE,
                        previousCandidateType = source,
                    )
                }
                DiagnosticLogStore.record("STUDY_SESSION_START", "source=$source total=${engine?.total ?: 0} restored=${restored != null}")
            } catch (error: Exception) {
                fail(error)
                // Cleared on failure so a later startRoute can retry; on success it stays set,
                // together with engine, blocking restarts.
                sessionStartRequested = false
                // The error state keeps the source so the screen still knows which route failed.
                _study.value = StudyUiState(errorMessage = error.message, previousCandidateType = source)
            }
        }
    }
}
