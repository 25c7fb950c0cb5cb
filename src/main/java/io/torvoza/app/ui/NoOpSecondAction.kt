/*
 * A second shared zero-argument callback singleton that also does nothing.
 */
package io.torvoza.app.ui

object NoOpSecondAction : () -> Unit {
    override fun invoke() {}
}
