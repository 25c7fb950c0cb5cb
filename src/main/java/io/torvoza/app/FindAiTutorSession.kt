package io.torvoza.app

import io.torvoza.app.data.settings.StoredAiChatSession

internal suspend fun TorvoZaViewModel.findAiTutorSession(sessionId: String): StoredAiChatSession? {
    // Null if no session matches; with duplicate ids the first wins.
    return aiChatHistory.sessions().firstOrNull { it.id == sessionId }
}
