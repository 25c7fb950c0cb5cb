/*
 * Holds a context, content Uri and view model so that a suspend run call can pass them to
 * readBackup.
 */
package io.torvoza.app.ui

import android.content.Context
import android.net.Uri
import io.torvoza.app.TorvoZaViewModel

class BackupImportTask(
    private val context: Context,
    private val uri: Uri,
    private val model: TorvoZaViewModel,
) {
    suspend fun run() {
        readBackup(context, uri, model)
    }
}
