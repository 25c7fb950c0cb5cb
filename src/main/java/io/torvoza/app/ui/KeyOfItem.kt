/*
 * Index-to-key adapter: reads items[index] and returns the key computed for it.
 */
package io.torvoza.app.ui

private class KeyOfItem(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
    return key(items[index])
}
}
