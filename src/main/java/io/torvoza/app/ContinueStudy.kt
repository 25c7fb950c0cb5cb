package io.torvoza.app

import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.domain.study.StudyCandidateType
import io.torvoza.app.domain.study.StudyPhase

internal suspend fun TorvoZaViewModel.continueStudy(
    previousPhase: StudyPhase,
    visible: StudyUiState
) {
    try {
        // A pending resolution or a pending commit, depending on phase, must finish before the
        // attempt is recorded and the queue advances.
        if (previousPhase == StudyPhase.READY_TO_CONTINUE) {
            awaitCurrentResolution()
        } else {
            awaitCurrentCommit()
        }
        recordCompletedAttempt()
        refreshProgress()
        // A null engine counts as not moved, which ends the session.
        val moved = engine?.advance() == true
        val next = if (moved) engine?.question() else null
        // With no next question, the stored session is cleared so it cannot be resumed.
        if (next == null) {
            repository.clearActiveStudySession()
            activeSession = null
            refresh()
            DiagnosticLogStore.record("SESSION_COMPLETE")
            _study.value = StudyUiState(
                StudyPhase.SESSION_COMPLETE, null, engine?.let { advisory ->
                advisory.index }
                    ?: 0, engine?.let { advisory -> advisory.total }
                    ?: 0, source = visible.source,
                sessionSummary = sessionSummary
            )
        } else {
            // Per-question state resets so the next attempt starts unrecorded.
            currentCommit = null
            currentResolution = null
            currentAttempt = null
            currentAttemptRecorded = false
            // Saves the new queue position and running totals so the session resumes here.
            activeSession = activeSession?.copy(
                queueIndex = engine?.let { advisory -> advisory.index }
                    ?: 0,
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
            // Retry candidates open as spelling correction, not a normal question.
            _study.value = StudyUiState(
                if (next.candidateType == StudyCandidateType.RETRY) {
                StudyPhase.SPELLING_CORRECTION
            } else StudyPhase.QUESTION, next, engine?.let { advisory ->
                advisory.index }
                    ?: 0, engine?.let { advisory -> advisory.total }
                    ?: 0, source = visible.source
            )
        }
    } catch (error: Exception) {
        // Restore the phase the user was on so continuing can be tried again; the fallback message
        // reads "save failed".
        fail(error)
        _study.value = visible.copy(
            phase = previousPhase, error = error.message ?: "保存失败"
        )
    } finally {
        // Cleared on every path, so the flag never stays set after an error.
        continuing = false
    }
}
