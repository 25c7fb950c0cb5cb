package io.torvoza.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import io.torvoza.app.TorvoZaViewModel

/**
 * Builds the wrong-book export text for the chosen scope ([exportAllBooks]) and hands it,
 * together with the target [uri], to [exportWrongBook].
 */
internal suspend fun exportWrongBookFile(
    context: Context,
    uri: Uri,
    vm: TorvoZaViewModel,
    exportAllBooks: MutableState<Boolean>,
) {
    // The scope flag is read once here, so toggling it later does not change this export.
    exportWrongBook(context, uri, vm.wrongBookExport(exportAllBooks.value), vm)
}
