/*
 * Carries the chat turns so far, plus optional learning-progress context that defaults to null.
 */
package io.torvoza.app.domain.companion

data class AiConversationRequest(
    val messages: List<AiConversationTurn>,
    val learningProgress: AiLearningProgressContext? = null,
) : AiCompanionRequest
