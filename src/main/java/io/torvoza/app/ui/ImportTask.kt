/*
 * Holds a context, content Uri, view model and navigation controller so that a suspend run call
 * can pass them to importWordbook.
 */
package io.torvoza.app.ui

import android.content.Context
import android.net.Uri
import androidx.navigation.NavHostController
import io.torvoza.app.TorvoZaViewModel

class ImportTask(
    private val context: Context,
    private val uri: Uri,
    private val model: TorvoZaViewModel,
    private val controller: NavHostController,
) {
    suspend fun run() {
        importWordbook(context, uri, model, controller)
    }
}
