/*
 * Turns a content-type function that takes an item into one that takes an index, by calling it on
 * items[i].
 */
package io.torvoza.app.ui

class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
