package io.torvoza.app

import io.torvoza.app.data.settings.StoredAiChatSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TorvoZaViewModel.deleteAiTutorSessions(
    sessionId: String
): List<StoredAiChatSession> = withContext(Dispatchers.IO) {
    aiChatHistory.delete(sessionId)
    aiChatHistory.sessions()
}
