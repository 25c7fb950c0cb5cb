/*
 * Callback object whose invocation calls the view model's confirmImportAndUse.
 */
package io.torvoza.app.ui

import io.torvoza.app.TorvoZaViewModel

class ConfirmImportAction(
    private val vm: TorvoZaViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.confirmImportAndUse()
    }
}
