/*
 * Index-to-content-type adapter: looks up items[index] and returns contentType applied to that
 * item.
 */
package io.torvoza.app.ui

private class ContentTypeOfItem(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
    return contentType(items[index])
}
}
