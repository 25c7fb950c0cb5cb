package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.domain.companion.AiConversationRequest
import io.torvoza.app.domain.companion.AiConversationTurn
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {

    private val _aiTutor = MutableStateFlow(AiTutorUiState())
    private val _aiTutorHistory = MutableStateFlow<List<AiTutorHistoryItem>>(emptyList())

    fun sendAiTutorMessage(raw: String) {
        // User input is capped at 500 characters
        val text = raw.trim().take(500)
        // Blank input and input sent while a reply is pending are dropped, so only one request
        // runs at a time.
        if (text.isBlank() || _aiTutor.value.loading) return
        // The first message of a new chat creates the session id, and later messages reuse it.
        val sessionId = _aiTutor.value.sessionId ?: UUID.randomUUID().toString()
        val nextMessages = _aiTutor.value.messages + AiTutorMessage(fromUser = true, text = text)
        // Loading is set before launching, so a second call returns at the guard above.
        _aiTutor.value = AiTutorUiState(sessionId = sessionId, messages = nextMessages, loading = true)
        viewModelScope.launch {
            // The user's message is saved before the request, so it stays stored if the call
            // fails.
            persistAiTutorSession(sessionId, nextMessages)
            val request = AiConversationRequest(
                nextMessages.map { AiConversationTurn(role = if (it.fromUser) "user" else "assistant", text = it.text) }
            )
            val result = runCatching {
                val api = currentAiCompanionApi()
                api.respond(withFullLearningProgress(request))
            }
            result
                .onSuccess { response ->
                    val updated = nextMessages + AiTutorMessage(fromUser = false, text = response.message)
                    _aiTutor.value = AiTutorUiState(sessionId = sessionId, messages = updated)
                    persistAiTutorSession(sessionId, updated)
                }
                .onFailure { error ->
                    _aiTutor.value = AiTutorUiState(
                        sessionId = sessionId,
                        messages = nextMessages,
                        errorMessage = error.message ?: "老师暂时没有回应，请稍后再试。"
                    )
                    // Only the exception class is logged, never its message or the chat text.
                    DiagnosticLogStore.record("AI_TUTOR_ERROR", error.javaClass.simpleName)
                }
        }
    }

    fun startNewAiTutorChat() {
        // Blocked while loading: the pending reply would overwrite the new state when it arrives.
        if (_aiTutor.value.loading) return
        _aiTutor.value = AiTutorUiState()
    }

    fun openAiTutorConversation(sessionId: String) {
        if (_aiTutor.value.loading) return
        viewModelScope.launch {
            // An unknown or unreadable session leaves the current chat unchanged.
            val session = withContext(Dispatchers.IO) { loadAiTutorSession(sessionId) } ?: return@launch
            _aiTutor.value = session.toUiState()
        }
    }

    fun deleteAiTutorConversation(sessionId: String) {
        if (_aiTutor.value.loading) return
        viewModelScope.launch {
            val remaining = withContext(Dispatchers.IO) {
                deleteAiTutorSession(sessionId)
                loadAiTutorSessions()
            }
            _aiTutorHistory.value = remaining.map { it.toHistoryItem() }
            // The open chat is reset only when it is the one that was deleted.
            if (_aiTutor.value.sessionId == sessionId) {
                _aiTutor.value = AiTutorUiState()
            }
        }
    }

    fun clearAiTutorChat() = startNewAiTutorChat()

    private fun restoreAiTutorHistory() {
        viewModelScope.launch {
            val sessions = withContext(Dispatchers.IO) { loadAiTutorSessions() }
            _aiTutorHistory.value = sessions.map { it.toHistoryItem() }
            // The first loaded session becomes the active chat, and an empty history leaves the
            // state untouched.
            sessions.firstOrNull()?.let { _aiTutor.value = it.toUiState() }
        }
    }

}
