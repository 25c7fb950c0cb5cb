package io.torvoza.app.domain.study

/** Deterministic daily quota accounting without cross-day catch-up. */
object DailyStudyQuota {
    /**
     * Each target is reduced by today's completed work and clamped at zero, with no carry-over
     * between days. For example, a target of 20 with 25 completed leaves 0, not -5.
     */
    fun remaining(
        dailyReviewTarget: Int,
        dailyNewTarget: Int,
        completedReview: Int,
        completedNew: Int,
    ): DailyStudyLimits = DailyStudyLimits(
        review = (dailyReviewTarget - completedReview).coerceAtLeast(0),
        new = (dailyNewTarget - completedNew).coerceAtLeast(0),
    )

    /**
     * Completed plus still-due reviews, capped at the configured target.
     * Negative inputs are treated as zero.
     */
    fun effectiveReviewTarget(
        completedReview: Int,
        dueReview: Int,
        configuredTarget: Int,
    ): Int = (completedReview.coerceAtLeast(0) + dueReview.coerceAtLeast(0))
        .coerceAtMost(configuredTarget.coerceAtLeast(0))
}
