package io.torvoza.app.ui

/**
 * Orders strings in descending order; a null is placed after every non-null value.
 */
internal class WrongScreenDescendingComparator : Comparator<String?> {
    /**
     * Swapping the arguments to compareValues reverses the order, so "b" sorts before "a".
     */
    override fun compare(a: String?, b: String?): Int =
        when {
            a == null && b == null -> 0
            a == null -> 1
            b == null -> -1
            else -> compareValues(b, a)
        }
}
