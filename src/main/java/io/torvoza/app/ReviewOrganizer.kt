package io.torvoza.app

import io.torvoza.app.data.db.WordWithWrong

/**
 * Order of the unresolved wrong-word list.
 */
enum class ReviewSortMode {
    /** Newest mistake first, the order the database returns. */
    RECENT,

    /** Most urgent first: mistakes weighted by the whole days since the last one. */
    DUE,
}

/**
 * Sorts the wrong list for review; the sort is stable, so equal words keep their loaded order.
 */
internal object ReviewOrganizer {
    private const val DAY_MILLIS = 24L * 60 * 60 * 1000

    fun sort(words: List<WordWithWrong>, mode: ReviewSortMode, nowMillis: Long): List<WordWithWrong> =
        when (mode) {
            ReviewSortMode.RECENT -> words.sortedByDescending { it.lastWrongAt }
            // A mistake from the future (clock moved back) counts as zero days old.
            ReviewSortMode.DUE -> words.sortedByDescending {
                it.wrongCount.toLong() * (1 + (nowMillis - it.lastWrongAt).coerceAtLeast(0) / DAY_MILLIS)
            }
        }
}
