/*
 * Suspending entry point that forwards context, target uri and view model to exportBackup.
 */
package io.torvoza.app.ui

import android.content.Context
import android.net.Uri
import io.torvoza.app.TorvoZaViewModel

private suspend fun runBackupExport(context: Context, uri: Uri, vm: TorvoZaViewModel) {
    exportBackup(context, uri, vm)
}
