/*
 * Turns raw daily answer counts and targets into clamped values for the progress widget.
 */
package io.torvoza.app.widget

internal data class WidgetProgress(
    val newDone: Int,
    val reviewDone: Int,
    val remaining: Int,
)

internal fun widgetProgress(
    newAnswers: Int,
    newTarget: Int,
    reviewAnswers: Int,
    reviewTarget: Int,
): WidgetProgress {
    val safeNewTarget = newTarget.coerceAtLeast(0)
    val safeReviewTarget = reviewTarget.coerceAtLeast(0)
    /**
     * Answers are capped at the target and negatives at zero, so 25 answers against a target of 20
     * give 20 done and 0 remaining.
     */
    val newDone = newAnswers.coerceIn(0, safeNewTarget)
    val reviewDone = reviewAnswers.coerceIn(0, safeReviewTarget)
    return WidgetProgress(
        newDone = newDone,
        reviewDone = reviewDone,
        remaining = (safeNewTarget - newDone) + (safeReviewTarget - reviewDone),
    )
}
