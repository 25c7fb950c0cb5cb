/*
 * Holds one saved AI chat: identifier, title, update time and its messages.
 */
package io.torvoza.app.data.settings

data class StoredAiChatSession(
    val id: String,
    val title: String,
    val updatedAt: Long,
    val messages: List<StoredAiChatMessage>,
)
