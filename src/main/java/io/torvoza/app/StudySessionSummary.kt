/*
 * Counts from one study session, with an accuracy value derived from them.
 */
package io.torvoza.app

data class StudySessionSummary(
    val answers: Int = 0,
    val correct: Int = 0,
    val wrong: Int = 0,
    val newWords: Int = 0,
    val reviews: Int = 0,
    val retries: Int = 0,
    val free: Int = 0,
) {
    /**
     * Whole-number percentage, truncated: 2 correct of 3 answers gives 66, and zero answers gives
     * 0 rather than dividing by zero.
     */
    val accuracy: Int
        get() = if (answers == 0) 0 else correct * 100 / answers
}
