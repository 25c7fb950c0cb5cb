package io.torvoza.app

import io.torvoza.app.domain.study.StudyPhase
import io.torvoza.app.domain.study.StudyQuestion

/**
 * Defaults describe the screen before any question has loaded: phase LOADING_NEXT, no question,
 * zero progress.
 */
data class StudyUiState(
    val phase: StudyPhase = StudyPhase.LOADING_NEXT,
    val question: StudyQuestion? = null,
    val index: Int = 0,
    val total: Int = 0,
    val selectedMeaning: String? = null,
    val spellingInput: String = "",
    val spellingError: Boolean = false,
    val source: String = "home",
    val persistenceError: String? = null,
    val lastError: String? = null,
    val summary: StudySessionSummary = StudySessionSummary(),
)
