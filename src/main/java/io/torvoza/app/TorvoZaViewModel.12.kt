package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.local.StudyCounts
import io.torvoza.app.data.local.WordWithWrong
import io.torvoza.app.data.local.WordbookSummary
import io.torvoza.app.data.migration.LegacyBackupPreview
import io.torvoza.app.data.repository.AnswerAttempt
import io.torvoza.app.data.repository.AnswerCommitResult
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.data.settings.TorvoZaSettings
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.domain.study.StudyCandidateType
import io.torvoza.app.domain.study.StudyQuestion
import io.torvoza.app.widget.ProgressWidgetUpdater
import java.time.LocalDate
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = TorvoZaRepository(application)
    private val _study = MutableStateFlow(StudyUiState())
    private var currentAttempt: AnswerAttempt? = null
    private var currentAttemptRecorded = false
    private var currentCommit: Deferred<AnswerCommitResult>? = null
    private var sessionSummary = StudySessionSummary()
    private var pendingLegacyBackupRaw: String? = null
    private val settings: StateFlow<TorvoZaSettings> = repository.settings
    private val _today = MutableStateFlow(StudyCounts())
    private val _week = MutableStateFlow(StudyCounts())
    private val _wrongWords = MutableStateFlow<List<WordWithWrong>>(emptyList())
    private val _allWrongWords = MutableStateFlow<List<WordWithWrong>>(emptyList())
    private val _wordbooks = MutableStateFlow<List<WordbookSummary>>(emptyList())
    private val _eventCount = MutableStateFlow(0)
    val eventCount: StateFlow<Int> = _eventCount.asStateFlow()
    private val _legacyBackupPreview = MutableStateFlow<LegacyBackupPreview?>(null)
    private val _notice = MutableStateFlow("")
    fun confirmLegacyBackupImport() {
        // If no backup is pending, this does nothing.
        val raw = pendingLegacyBackupRaw ?: return
        viewModelScope.launch {
            try {
                val result = repository.importLegacyBackup(raw)
                // The pending backup is cleared only after a successful import. After a failure it
                // stays, so confirming again retries the same data.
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
        // The "low-energy" session source overrides the candidate type, so every answer in that
        // session is logged as low_energy_review.
        val mode = if (_study.value.source == "low-energy") "low_energy_review" else when (question.candidateType) {
            StudyCandidateType.NEW -> "new_word"
            StudyCandidateType.REVIEW -> "scheduled_review"
            StudyCandidateType.RETRY -> "wrong_review"
            StudyCandidateType.FREE -> "free_study"
        }
        // The date is the device-local ISO date (yyyy-MM-dd), and the timestamp is epoch
        // milliseconds.
        val attempt = AnswerAttempt(question.attemptId, question.word, question.candidateType, correct, mode, System.currentTimeMillis(), LocalDate.now().toString())
        currentAttempt = attempt
        // Resetting the flag lets recordCompletedAttempt count this new attempt exactly once.
        currentAttemptRecorded = false
        // The write runs on the IO dispatcher, and its Deferred is kept so the result can be
        // awaited later. The attempt is captured up front, so a later beginCommit does not change
        // this commit.
        currentCommit = viewModelScope.async(Dispatchers.IO) {
            val started = System.nanoTime()
            // Elapsed time is truncated to whole milliseconds, so 2_500_000 ns logs as 2.
            repository.commitAnswer(attempt).also { DiagnosticLogStore.record("ANSWER_COMMIT_END", "attemptId=${attempt.attemptId} durationMs=${(System.nanoTime() - started) / 1_000_000}") }
        }
        DiagnosticLogStore.record("ANSWER_COMMIT_START", "attemptId=${attempt.attemptId}")
    }

    private fun recordCompletedAttempt() {
        // This guard makes repeated calls count an attempt only once in the session summary.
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

    private fun refreshProgress() {
        viewModelScope.launch { runCatching { refreshProgressNow() }.onFailure(::fail) }
    }
    private suspend fun refreshProgressNow() {
        // The book id is read once, so the today, week and wrong counts all refer to the same book
        // even if settings change midway.
        val bookId = settings.value.wordbookId
        _today.value = repository.todayCounts(bookId)
        _week.value = repository.weekCounts(bookId)
        _wrongWords.value = repository.unresolvedWrong(bookId)
        _allWrongWords.value = repository.allUnresolvedWrong()
        _wordbooks.value = repository.allWordbooks()
        _eventCount.value = repository.eventCount()
        // The widget is updated after every flow holds its new value.
        ProgressWidgetUpdater.updateAll(getApplication())
        DiagnosticLogStore.record("PROGRESS_REFRESH", "new=${_today.value.newAnswers} review=${_today.value.reviewAnswers} answers=${_today.value.answers}")
    }

}
