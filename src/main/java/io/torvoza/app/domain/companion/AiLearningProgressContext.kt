/*
 * Bundles a learner's study counts for four time windows with wordbook progress and word lists;
 * the two word-fact lists default to empty.
 */
package io.torvoza.app.domain.companion

data class AiLearningProgressContext(
    val today: AiStudyCountsContext,
    val lastSevenDays: AiStudyCountsContext,
    val currentMonth: AiStudyCountsContext,
    val allTime: AiStudyCountsContext,
    val wordbooks: List<AiWordbookProgressContext>,
    val unresolvedWrongWords: List<AiWrongWordContext>,
    val recentLearnedWords: List<AiWordLearningFactContext> = emptyList(),
    val wrongAnswerWords: List<AiWordLearningFactContext> = emptyList(),
)
