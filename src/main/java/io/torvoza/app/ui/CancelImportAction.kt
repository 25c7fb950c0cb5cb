/*
 * Callback object whose invocation calls the view model's cancelImport.
 */
package io.torvoza.app.ui

import io.torvoza.app.TorvoZaViewModel

class CancelImportAction(
    private val vm: TorvoZaViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.cancelImport()
    }
}
