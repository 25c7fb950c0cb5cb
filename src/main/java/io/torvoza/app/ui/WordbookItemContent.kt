/*
 * Renders one Wordbooks list row for an index. It looks up that book, builds click handlers bound
 * to it, and passes them to WordbookRow together with the view model and navigation controller.
 * The rename, add and delete actions are remembered with the book and their states as keys.
 * Activation and task toggling use function references that are remembered without keys.
 */
package io.torvoza.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import io.torvoza.app.TorvoZaViewModel
import io.torvoza.app.data.db.WordbookSummary

/**
 * Per-item content for the Wordbooks [LazyColumn]: renders one row per index; its handlers only
 * write to the shared states.
 */
internal class WordbookItemContent(
    private val items: List<WordbookSummary>,
    private val vm: TorvoZaViewModel,
    private val navController: NavHostController,
    private val renameIdState: MutableState<String?>,
    private val renameNameState: MutableState<String>,
    private val addWordBookIdState: MutableState<String?>,
    private val deleteIdState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexing throws if the index falls outside items, so the list that calls this must
        // report the same item count as items.
        val book = items[index]
        val onActivateFn = remember { ::activateWordbook }
        val onToggleTaskFn = remember { ::toggleWordbookTask }
        // Because the book and both states are the keys, recomposition reuses the same action
        // instance until one of them changes.
        val onRenameClick = remember(renameIdState, book, renameNameState) {
            WordbookRenameAction(book, renameIdState, renameNameState)
        }
        val onAddClick = remember(addWordBookIdState, book) {
            WordbookAddAction(book, addWordBookIdState)
        }
        val onDeleteClick = remember(deleteIdState, book) {
            WordbookDeleteAction(book, deleteIdState)
        }
        WordbookRow(
            book = book,
            vm = vm,
            navController = navController,
            onActivate = onActivateFn,
            onToggleTask = onToggleTaskFn,
            onRenameClick = onRenameClick,
            onAddClick = onAddClick,
            onDeleteClick = onDeleteClick,
        )
    }
}
