/*
 * Maps an answer to a word's next review level and wait in days, where the level indexes the
 * six-step interval ladder and is clamped to 0..5.
 */
package io.torvoza.app.domain.study

object ReviewScheduler {
    val intervals: List<Int> = listOf(1, 3, 7, 14, 30, 60)

    fun afterAnswer(
        currentLevel: Int?,
        correct: Boolean,
        alreadySettledToday: Boolean = false,
    ): ReviewDecision {
        if (!correct) {
            // Wrong answers drop two levels, floored at 0, with a 1-day retry: level 4 becomes 2.
            val level = ((currentLevel ?: 0).coerceIn(0, intervals.lastIndex) - 2).coerceAtLeast(0)
            return ReviewDecision(level = level, intervalDays = 1)
        }
        // A correct answer on an already settled day keeps the level rather than climbing.
        if (alreadySettledToday) {
            val level = (currentLevel ?: 0).coerceIn(0, intervals.lastIndex)
            return ReviewDecision(level = level, intervalDays = intervals[level])
        }
        // A word without a level starts at level 0; otherwise it moves up one level.
        val level = if (currentLevel == null) {
            0
        } else {
            (currentLevel.coerceIn(0, intervals.lastIndex) + 1).coerceIn(0, intervals.lastIndex)
        }
        return ReviewDecision(level = level, intervalDays = intervals[level])
    }
}
