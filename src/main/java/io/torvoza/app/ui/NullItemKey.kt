package io.torvoza.app.ui

/** items 的默认 key：恒返回 null。 */
private class NullItemKey : (Any?) -> Any? {

    /**
     * A null key makes the lazy list fall back to position-based item keys.
     */
    override fun invoke(item: Any?): Any? {
    return null
}
}
