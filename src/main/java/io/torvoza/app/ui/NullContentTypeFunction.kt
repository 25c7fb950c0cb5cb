/*
 * Content-type function that ignores its argument and always returns null.
 */
package io.torvoza.app.ui

object NullContentTypeFunction : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
