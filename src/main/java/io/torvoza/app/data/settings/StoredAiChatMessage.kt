/*
 * One chat message, marked as sent by the user or not.
 */
package io.torvoza.app.data.settings

data class StoredAiChatMessage(
    val fromUser: Boolean,
    val text: String,
)
