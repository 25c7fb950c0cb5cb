package io.torvoza.app

import io.torvoza.app.data.db.WordWithWrong

/**
 * Order of the unresolved wrong-word list.
 */
enum class ReviewSortMode {
    /** Newest mistake first, the order the database returns. */
    RECENT,
}

/**
 * Sorts the wrong list for review; the sort is stable, so equal words keep their loaded order.
 */
internal object ReviewOrganizer {
    fun sort(words: List<WordWithWrong>, mode: ReviewSortMode, nowMillis: Long): List<WordWithWrong> =
        when (mode) {
            ReviewSortMode.RECENT -> words.sortedByDescending { it.lastWrongAt }
        }
}
