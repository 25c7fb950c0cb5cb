/*
 * Zero-argument callback that forwards to the view model's dismissPreviousCrash when invoked.
 */
package io.torvoza.app.ui

import io.torvoza.app.TorvoZaViewModel

internal class DismissPreviousCrashAction(
    private val viewModel: TorvoZaViewModel,
) : () -> Unit {

    override fun invoke() {
        viewModel.dismissPreviousCrash()
    }
}
