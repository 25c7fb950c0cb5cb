/*
 * Tutor chat state that starts with no session and a one-item message list holding
 * AI_TUTOR_GREETING.
 */
package io.torvoza.app

data class AiTutorUiState(
    val sessionId: String? = null,
    val messages: List<AiTutorMessage> = listOf(AI_TUTOR_GREETING),
    val loading: Boolean = false,
    val error: String? = null,
)
