/*
 * Shared singleton zero-argument callback that does nothing when invoked.
 */
package io.torvoza.app.ui

object NoOpAction : () -> Unit {
    override fun invoke() {}
}
