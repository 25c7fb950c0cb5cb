package io.torvoza.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import io.torvoza.app.TorvoZaViewModel
import io.torvoza.app.WordbookSummary

/** Per-item content for the Wordbooks [LazyColumn]. */
internal class WordbookItemContent(
    private val items: List<Any?>,
    private val vm: TorvoZaViewModel,
    private val navController: NavHostController,
    private val deleteIdState: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a WordbookSummary; any other value, including null, throws
        // ClassCastException.
        val summary = items[index] as WordbookSummary
        // Keyless remember keeps one function reference across recompositions.
        val onActivateFn = remember { ::wordbookRowAction1 }
        val onRenameFn = remember { ::wordbookRowAction2 }
        // Keyed on summary so a recycled slot showing another wordbook gets a fresh delete action,
        // not one holding the old summary.
        val onDeleteFn = remember(deleteIdState, summary) {
            WordbookDeleteAction(summary, deleteIdState)
        }
        WordbookRow(
            summary = summary,
            vm = vm,
            navController = navController,
            onActivate = onActivateFn,
            onRename = onRenameFn,
            onDelete = onDeleteFn,
        )
    }
}
