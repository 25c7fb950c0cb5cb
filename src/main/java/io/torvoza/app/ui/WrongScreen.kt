/*
 * Shows the learner's wrong words and the ones archived from them, and writes the list out to a
 * file. WrongScreen shows either the current book's list or all books' list from the view model.
 * It groups the words by the local calendar day of each one's last mistake. From there the user
 * can start a review, archive a word as mastered or too easy, or export. WrongArchiveScreen lists
 * archived words with their reason and day, and restores one on request; exportWrongBook writes
 * given text to a user-chosen document and then posts a notice.
 */
package io.torvoza.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import io.torvoza.app.StudySource
import io.torvoza.app.TorvoZaViewModel
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 把错题本导出文本写入用户选定的文件。 */
internal suspend fun exportWrongBook(context: Context, uri: Uri, text: String, vm: TorvoZaViewModel) {
    // The write runs on the IO dispatcher, and toByteArray encodes in UTF-8 by Kotlin's default.
    // The notice is posted after the write returns.
    withContext(Dispatchers.IO) {
        context.contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray()) }
    }
    vm.reportNotice("错题本已导出")
}

/**
 * Formats an epoch-millisecond time as an ISO yyyy-MM-dd day in the device's time zone. The same
 * instant can fall on different days: millis of 0 gives the epoch day in UTC but the day before it
 * in any zone west of UTC.
 */
private fun localDate(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toString()

/** 错题本：本词书或全部词书的未订正错词，按出错日期分组。 */
@Composable
internal fun WrongScreen(vm: TorvoZaViewModel, navController: NavHostController) {
    val visual = LocalTorvoZaColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered only while the screen is in composition; false shows the current book's list.
    val allBooks = remember { mutableStateOf(false) }
    // Both flows are collected at all times, so switching the chip swaps lists at once.
    val current by vm.wrongWords.collectAsState()
    val all by vm.allWrongWords.collectAsState()
    val words = if (allBooks.value) all else current
    // The grouping key is the day string, so groups are ordered by WrongScreenDescendingComparator
    // on those strings. Within a day, words keep the order of the source list, since groupBy
    // preserves it.
    val byDate = words.groupBy { localDate(it.lastWrongAt) }.toSortedMap(WrongScreenDescendingComparator())
    // CreateDocument suggests the name passed to launch, and a null URI means the user cancelled.
    // Anything exportWrongBookFile throws becomes a notice that starts with 导出失败：.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) scope.launch {
            runCatching { exportWrongBookFile(context, uri, vm, allBooks) }
                .onFailure { vm.reportNotice("导出失败：${it.message}") }
        }
    }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(!allBooks.value, { allBooks.value = false }, { Text("本词书") })
                FilterChip(allBooks.value, { allBooks.value = true }, { Text("全部词书") })
            }
            Row {
                TextButton({ navController.navigate(Routes.study(StudySource.WRONG)) }) { Text("复习全部错题") }
                TextButton({ export.launch("错题本.csv") }) { Text("导出错题本") }
                TextButton({ navController.navigate(Routes.WRONG_ARCHIVE) }) { Text("已归档") }
            }
            // The header item is always present, so the empty message appears under the chips and
            // buttons.
            if (words.isEmpty()) Text("暂无错题", color = visual.secondary)
        }
        byDate.forEach { (date, dayWords) ->
            item(key = date) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("$date · ${dayWords.size} 个", Modifier.weight(1f), color = visual.secondary)
                    // Unlike the review-all button, this one also passes the group's date string
                    // to Routes.study.
                    TextButton({ navController.navigate(Routes.study(StudySource.WRONG, date)) }) { Text("复习 $date") }
                }
            }
            items(dayWords, key = { "${it.wordbookId}/${it.wordId}" }) { word ->
                Column {
                    Text("${word.spelling}  ${word.meaning}", color = visual.text)
                    Text("${word.wordbookName} · 错 ${word.wrongCount} 次", color = visual.secondary)
                    Row {
                        // The reason is a plain string, and MASTERED and TOO_EASY are the values
                        // sent here; WrongArchiveScreen reads them back.
                        TextButton({ vm.archiveWrong(word.wordbookId, word.wordId, "MASTERED") }) { Text("已掌握") }
                        TextButton({ vm.archiveWrong(word.wordbookId, word.wordId, "TOO_EASY") }) { Text("太简单") }
                    }
                }
            }
        }
    }
}

/** 已归档错题：标记掌握或太简单的词，可恢复到错题本。 */
@Composable
internal fun WrongArchiveScreen(vm: TorvoZaViewModel, navController: NavHostController) {
    val visual = LocalTorvoZaColors.current
    val archived by vm.archivedWrongWords.collectAsState()
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text("已归档错题", style = MaterialTheme.typography.headlineSmall, color = visual.text)
            if (archived.isEmpty()) Text("暂无归档", color = visual.secondary)
        }
        items(archived, key = { "${it.wordbookId}/${it.wordId}" }) { word ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("${word.spelling}  ${word.meaning}", color = visual.text)
                    // Any reason other than MASTERED is shown as 太简单, which matches the two values
                    // WrongScreen sends.
                    val reason = if (word.resolutionReason == "MASTERED") "已掌握" else "太简单"
                    // The day shown comes from resolvedAt rather than lastWrongAt.
                    Text("${word.wordbookName} · $reason · ${localDate(word.resolvedAt)}", color = visual.secondary)
                }
                TextButton({ vm.restoreArchivedWrong(word.wordbookId, word.wordId) }) { Text("恢复") }
            }
        }
    }
}
