package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.diagnostics.DiagnosticLogStore
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class TorvoZaViewModel(
    application: Application,
    private val repository: TorvoZaRepository,
) : AndroidViewModel(application) {

    private val _study = MutableStateFlow(StudyUiState())

    // The attempt behind the current commit, kept so a failed commit can be retried.
    private var currentAttempt: io.torvoza.app.data.repository.AnswerAttempt? = null

    // The commit in flight for the current answer.
    private var currentCommit: Deferred<io.torvoza.app.data.repository.AnswerCommitResult>? = null

    // The resolution half of the current answer, tracked separately from the commit.
    private var currentResolution: Deferred<Unit>? = null

    private suspend fun awaitCurrentCommit() {
        val deferred = currentCommit ?: return
        try {
            deferred.await()
        } catch (error: Throwable) {
            // The in-flight commit failed. Re-commit the retained attempt on the IO
            // dispatcher, or rethrow when there is no attempt to retry.
            val attempt = currentAttempt ?: throw error
            // Tied to viewModelScope, so the retry is cancelled when the ViewModel is cleared.
            val retry = viewModelScope.async(Dispatchers.IO) {
                repository.commitAnswer(attempt)
            }
            // Replacing the failed deferred means later awaits reuse this retry instead of
            // rethrowing the old failure; a retry that fails too propagates to the caller.
            currentCommit = retry
            retry.await()
        }
    }

    /**
     * Returns normally when no resolution is in flight.
     */
    private suspend fun awaitCurrentResolution() {
        try {
            currentResolution?.await()
        } catch (error: Throwable) {
            // A failed resolution falls back to awaiting (and, if needed, retrying)
            // the commit.
            awaitCurrentCommit()
        }
    }

    /**
     * Logs the failure and shows the same text in both error fields.
     */
    private fun fail(error: Throwable) {
        // Exceptions without a message still yield non-null text, falling back to the class's
        // simple name.
        val message = error.message ?: error::class.java.simpleName
        DiagnosticLogStore.record("DB_ERROR", message)
        _study.update {
            it.copy(
                lastError = message,
                errorDetail = message,
            )
        }
    }
}
