/*
 * One chat message; its init checks reject bad roles and blank content.
 */
package io.torvoza.app.domain.companion

data class AiConversationTurn(
    val role: String,
    val content: String,
) {
    init {
        // Only "user" or "assistant" pass; any other role, or blank content, throws
        // IllegalArgumentException.
        require(role == "user" || role == "assistant")
        require(content.isNotBlank())
    }
}
