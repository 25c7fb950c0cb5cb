/*
 * Zero-argument callback that asks the view model to cancel the legacy backup import.
 */
package io.torvoza.app.ui

import io.torvoza.app.TorvoZaViewModel

private class CancelLegacyBackupImport(
    private val viewModel: TorvoZaViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelLegacyBackupImport()
    }
}
