/*
 * Lets the user manage wordbooks. It lists the view model's wordbook summaries as cards and opens
 * an inline edit card for creating a book, renaming one or adding a word, or a confirmation dialog
 * for deleting. WordbooksScreen keeps its state in remembered holders: the id of the book being
 * renamed, given words or deleted, plus the text of each field. A non-null id is what makes the
 * matching card or dialog appear. Every action calls a TorvoZaViewModel method directly, and the
 * list redraws from vm.wordbooks. importWordbook reads a picked file off the main thread and hands
 * the parsed result to the view model, or shows the error as a notice.
 */
package io.torvoza.app.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import io.torvoza.app.StudySource
import io.torvoza.app.TorvoZaViewModel
import io.torvoza.app.data.db.WordbookSummary
import io.torvoza.app.data.importer.WordbookImportParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 词书管理：切换、学习、重命名、加词、任务开关、归档/恢复、删除、新建与文件导入。 */
@Composable
internal fun WordbooksScreen(vm: TorvoZaViewModel, navController: NavHostController) {
    // Collected as Compose state, so each new list from vm.wordbooks recomposes the cards, the
    // dialog titles and the item keys.
    val books by vm.wordbooks.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each holder is remembered, so it survives recomposition but not leaving the screen. A
    // non-null id in renameIdState, addWordBookIdState or deleteIdState is the only thing that
    // shows the rename card, the add-word card or the delete dialog.
    val renameIdState = remember { mutableStateOf<String?>(null) }
    val renameNameState = remember { mutableStateOf("") }
    val addWordBookIdState = remember { mutableStateOf<String?>(null) }
    val deleteIdState = remember { mutableStateOf<String?>(null) }
    val creating = remember { mutableStateOf(false) }
    val newName = remember { mutableStateOf("") }
    // newWord and newMeaning outlive the add-word card. Text typed and then cancelled is still
    // there when the card opens again; only a confirmed add clears it.
    val newWord = remember { mutableStateOf("") }
    val newMeaning = remember { mutableStateOf("") }
    // OpenDocument returns null when the user backs out of the picker, and then nothing runs. The
    // import coroutine lives in this composition's scope, so it is cancelled if the screen leaves
    // the composition.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { ImportTask(context, uri, vm, navController).run() }
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("我的词书", style = MaterialTheme.typography.titleLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The name is cleared before the card opens, because confirming a create does not
            // clear newName.
            Button(onClick = { newName.value = ""; creating.value = true }) { Text("新建词书") }
            // The MIME filter offers any text file plus JSON; what the file actually holds is left
            // to the parser.
            OutlinedButton(onClick = { picker.launch(arrayOf("text/*", "application/json")) }) { Text("导入文件") }
        }
        Text("支持 CSV、JSON、TXT", color = LocalTorvoZaColors.current.secondary)
        if (creating.value) {
            // EditCard calls onConfirm and then onDismiss, so after createWordbook the card closes
            // by setting creating back to false. The name is trimmed, and the confirm button stays
            // disabled while it is blank.
            EditCard("创建新词书", "创建", listOf("名称" to newName), { creating.value = false }) {
                vm.createWordbook(newName.value.trim())
            }
        }
        renameIdState.value?.let { id ->
            EditCard("修改词书名称", "保存", listOf("名称" to renameNameState), { renameIdState.value = null }) {
                // The typed name is sent as entered, without the trim that the create and add-word
                // paths apply.
                vm.renameWordbook(id, renameNameState.value)
            }
        }
        addWordBookIdState.value?.let { id ->
            EditCard("给《${books.firstOrNull { it.id == id }?.name.orEmpty()}》加词", "添加", listOf("英文单词" to newWord, "中文释义" to newMeaning), { addWordBookIdState.value = null }) {
                vm.addWord(id, newWord.value.trim(), newMeaning.value.trim())
                // The fields are cleared inside onConfirm, before EditCard's onDismiss hides the
                // card, so the next word starts empty.
                newWord.value = ""
                newMeaning.value = ""
            }
        }
        // WordbookItemContent receives the list, the view model, the controller and all four state
        // holders. itemContent is then called with the lazy item scope and an index for each row.
        val itemContent = WordbookItemContent(books, vm, navController, renameIdState, renameNameState, addWordBookIdState, deleteIdState)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Uses the count-based items overload with one entry per summary. The key comes from
            // ItemKeyFunction, built from a lambda that reads each summary's id, so a card keeps
            // its state when books reorder. The content type comes from
            // WordbooksContentTypeFunction.
            items(
                books.size,
                ItemKeyFunction({ (it as WordbookSummary).id }, books),
                WordbooksContentTypeFunction(NullContentTypeFunction, books),
            ) { index -> itemContent(this, index) }
        }
    }
    // The dialog sits outside the Column, so it covers the whole screen. Confirm, cancel and a
    // dismiss request all clear deleteIdState, which closes it; confirm calls deleteWordbook
    // first.
    deleteIdState.value?.let { id ->
        AlertDialog(
            onDismissRequest = { deleteIdState.value = null },
            title = { Text("删除词书") },
            text = { Text("《${books.firstOrNull { it.id == id }?.name.orEmpty()}》及其单词、复习和错题记录将被删除，无法恢复。") },
            confirmButton = {
                TextButton(onClick = { vm.deleteWordbook(id); deleteIdState.value = null }) { Text("确认删除") }
            },
            dismissButton = { TextButton(onClick = { deleteIdState.value = null }) { Text("取消") } },
        )
    }
}

/** 一本词书的卡片；内置词书不能重命名、归档或删除，当前词书不能归档或删除。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun WordbookRow(
    book: WordbookSummary,
    vm: TorvoZaViewModel,
    navController: NavHostController,
    onActivate: (TorvoZaViewModel, WordbookSummary) -> Unit,
    onToggleTask: (TorvoZaViewModel, WordbookSummary) -> Unit,
    onRenameClick: () -> Unit,
    onAddClick: () -> Unit,
    onDeleteClick: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            // The current flag takes precedence over archived: a book that is both shows only
            // （当前）.
            Text(
                book.name + if (book.current) "（当前）" else if (book.archived) "（已归档）" else "",
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                "${book.wordCount} 词 · 已学 ${book.learnedCount} · 待复习 ${book.dueCount} · 错题 ${book.wrongCount}",
                color = LocalTorvoZaColors.current.secondary,
            )
            FlowRow {
                // Switching is offered only for a book that is neither current nor archived, so an
                // archived book has to be restored first.
                if (!book.current && !book.archived) TextButton(onClick = { onActivate(vm, book) }) { Text("切换") }
                TextButton(onClick = { navController.navigate(Routes.study(StudySource.WORDBOOKS, wordbookId = book.id)) }) { Text("学习") }
                TextButton(onClick = { navController.navigate(Routes.study(StudySource.FREE, wordbookId = book.id)) }) { Text("自由学习") }
                TextButton(onClick = onAddClick) { Text("添加单词") }
                TextButton(onClick = { onToggleTask(vm, book) }) { Text(if (book.taskEnabled) "关闭任务" else "开启任务") }
                // A single button handles both directions: it restores an archived book and
                // archives any other.
                if (!book.current && !book.builtIn) {
                    TextButton(onClick = { if (book.archived) vm.restoreWordbook(book.id) else vm.archiveWordbook(book.id) }) {
                        Text(if (book.archived) "恢复" else "归档")
                    }
                }
                if (!book.builtIn) TextButton(onClick = onRenameClick) { Text("重命名") }
                if (!book.builtIn && !book.current) TextButton(onClick = onDeleteClick) { Text("删除") }
            }
        }
    }
}

/** 切换到这本词书。 */
internal fun activateWordbook(vm: TorvoZaViewModel, book: WordbookSummary) {
    vm.switchWordbook(book.id)
}

/** 打开或关闭这本词书的每日任务。 */
internal fun toggleWordbookTask(vm: TorvoZaViewModel, book: WordbookSummary) {
    // The new value is the negation of the flag in the summary passed in. For example, a card
    // showing taskEnabled = true sends false.
    vm.setWordbookTaskEnabled(book.id, !book.taskEnabled)
}

/** 列表上方的输入卡片；有空白项时不能确认，确认后收起。 */
@Composable
private fun EditCard(
    title: String,
    confirmText: String,
    fields: List<Pair<String, MutableState<String>>>,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            // Each field writes straight into the caller's MutableState, so the caller reads the
            // typed values in its onConfirm.
            fields.forEach { (label, state) ->
                OutlinedTextField(state.value, { state.value = it }, label = { Text(label) }, singleLine = true)
            }
            Row {
                // Confirm is enabled only when every field is non-blank; for example, a word
                // "apple" with a meaning of "  " keeps it disabled. onConfirm runs before
                // onDismiss, so the caller's action reads the fields before any dismissal code
                // changes state.
                TextButton(onClick = { onConfirm(); onDismiss() }, enabled = fields.all { it.second.value.isNotBlank() }) { Text(confirmText) }
                TextButton(onClick = onDismiss) { Text("取消") }
            }
        }
    }
}

/** 读取选中的词书文件并解析，交给 model 预览；失败时把原因显示为提示。 */
internal suspend fun importWordbook(context: Context, uri: Uri, model: TorvoZaViewModel, controller: NavHostController) {
    try {
        // File access and parsing run on the IO dispatcher; prepareImport then runs back on the
        // caller's context.
        val parsed = withContext(Dispatchers.IO) {
            // The display name comes from an OpenableColumns query on the provider. If there is no
            // cursor, no row or a null name, the URI's last path segment is used instead, and an
            // empty string if that is null too.
            val fileName = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
                ?: uri.lastPathSegment.orEmpty()
            // The whole file is read into memory as one string. If the provider returns no stream,
            // an IllegalArgumentException is thrown, and the catch below turns it into the notice
            // 无法读取文件.
            val text = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                ?: throw IllegalArgumentException("无法读取文件")
            // The file name goes to the parser along with the text.
            WordbookImportParser.parse(text, fileName)
        }
        model.prepareImport(parsed)
    } catch (e: Exception) {
        // Any exception from reading, parsing or prepareImport ends up here; one without a message
        // is shown as 导入失败.
        model.reportNotice(e.message ?: "导入失败")
    }
}
