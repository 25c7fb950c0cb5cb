package io.torvoza.app.domain.study

/** Effective daily study targets after applying completed work for today. */
data class DailyStudyLimits(
    val review: Int,
    val new: Int,
)
