/*
 * Companion request bundling a wordbook's wrong words; the learning progress may be omitted and
 * then stays null.
 */
package io.torvoza.app.domain.companion

data class AiWrongReviewRequest(
    val wordbookName: String,
    val wrongWords: List<AiWrongWordContext>,
    val learningProgress: AiLearningProgressContext? = null,
) : AiCompanionRequest
