package io.torvoza.app.ui

/** Key function for the Wordbooks [LazyColumn]: maps an index to the key of the item at that index. */
internal class WordbooksKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException rather than yielding a null key.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
