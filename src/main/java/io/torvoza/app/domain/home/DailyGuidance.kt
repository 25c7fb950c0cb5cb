package io.torvoza.app.domain.home

/** Presentation-neutral fixed daily guidance rendered only from an explicit date. */
data class DailyGuidance(
    val suitable: String,
    val avoid: String,
)
