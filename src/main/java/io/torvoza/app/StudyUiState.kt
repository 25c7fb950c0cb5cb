/*
 * Read-only snapshot of the study screen: session phase, current question and its position, chosen
 * option or spelling entry, entry source, messages, running summary and review sort order; the
 * defaults describe loading with no question.
 */
package io.torvoza.app

import io.torvoza.app.domain.study.StudyPhase
import io.torvoza.app.domain.study.StudyQuestion

data class StudyUiState(
    val phase: StudyPhase = StudyPhase.LOADING_NEXT,
    val question: StudyQuestion? = null,
    val index: Int = 0,
    val total: Int = 0,
    val selectedOption: String? = null,
    val spellingInput: String = "",
    val spellingWrong: Boolean = false,
    val source: String = StudySource.HOME,
    val error: String? = null,
    val warning: String? = null,
    val summary: StudySessionSummary = StudySessionSummary(),
    val reviewSortMode: ReviewSortMode = ReviewSortMode.RECENT,
)
