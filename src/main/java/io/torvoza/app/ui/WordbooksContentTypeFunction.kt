package io.torvoza.app.ui

/** Content-type function for the Wordbooks [LazyColumn]: maps an index to the content type of that item. */
internal class WordbooksContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException rather than yielding a null type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
