package io.torvoza.app.domain.study

/** Review level and the interval in days until the next review. */
data class ReviewDecision(
    val level: Int,
    val intervalDays: Int,
)
