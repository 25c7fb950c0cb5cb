/*
 * Callback that writes the bound wordbook's id and its current name into the two shared rename
 * states when invoked.
 */
package io.torvoza.app.ui

import androidx.compose.runtime.MutableState
import io.torvoza.app.data.db.WordbookSummary

class WordbookRenameAction(
    private val book: WordbookSummary,
    private val renameIdState: MutableState<String?>,
    private val renameNameState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        renameIdState.value = book.id
        renameNameState.value = book.name
    }
}
