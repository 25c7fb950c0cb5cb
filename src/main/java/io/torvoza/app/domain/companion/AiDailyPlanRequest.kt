/*
 * Study counts for one wordbook: completed against target for new words and for reviews, due
 * reviews and unresolved wrongs, plus optional recent wrong words and progress.
 */
package io.torvoza.app.domain.companion

data class AiDailyPlanRequest(
    val wordbookName: String,
    val newCompleted: Int,
    val newTarget: Int,
    val reviewCompleted: Int,
    val reviewTarget: Int,
    val dueReviews: Int,
    val unresolvedWrong: Int,
    val recentWrongWords: List<AiWrongWordContext> = emptyList(),
    val learningProgress: AiLearningProgressContext? = null
) : AiCompanionRequest
