/*
 * Summary of one saved tutor session: identifier, title, update time and message count.
 */
package io.torvoza.app

data class AiTutorHistoryItem(
    val sessionId: String,
    val title: String,
    val updatedAt: Long,
    val messageCount: Int,
)
