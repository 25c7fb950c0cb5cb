package io.torvoza.app

import io.torvoza.app.data.settings.StoredAiChatSession

internal suspend fun TorvoZaViewModel.restoreAiTutorSessions(): List<StoredAiChatSession> {
    // Returns every stored session from aiChatHistory, with no filtering here.
    return aiChatHistory.sessions()
}
