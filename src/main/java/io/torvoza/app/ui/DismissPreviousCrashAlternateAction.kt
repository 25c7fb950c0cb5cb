/*
 * Zero-argument callback that makes the same dismissPreviousCrash call as
 * DismissPreviousCrashAction.
 */
package io.torvoza.app.ui

import io.torvoza.app.TorvoZaViewModel

internal class DismissPreviousCrashAlternateAction(
    private val viewModel: TorvoZaViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.dismissPreviousCrash()
    }
}
