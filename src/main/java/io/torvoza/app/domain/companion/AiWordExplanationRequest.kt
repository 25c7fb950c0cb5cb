/*
 * Asks the tutor about one word; toPromptJson cuts the question to 200 characters.
 */
package io.torvoza.app.domain.companion

data class AiWordExplanationRequest(
    val word: String,
    val meaning: String,
    val userQuestion: String,
    val learningProgress: AiLearningProgressContext? = null
) : AiCompanionRequest
