/*
 * Internal compile-time string constants identifying study sources, inlined wherever they are
 * used.
 */
package io.torvoza.app

internal object StudySource {
    const val HOME = "home"
    const val HOME_REVIEW = "home-review"
    const val HOME_NEW = "home-new"
    const val WORDBOOKS = "wordbooks"
    const val FREE = "free"
    const val STATISTICS = "statistics"
    const val LOW_ENERGY = "low-energy"
    const val WRONG = "wrong"
}
