/*
 * Shows the tutor chat and its saved conversations, plus two buttons that ask the view model for
 * companion advice. All data comes from view-model state flows, and actions only call view-model
 * methods. The screen's own state is the input text and whether the history list replaces the
 * messages. Both advice requests are built from the current wordbook's summary, today's counts,
 * the settings targets and the first ten unresolved wrong words. A reply whose action maps to a
 * study route adds a button that navigates there.
 */
package io.torvoza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import io.torvoza.app.AiCompanionUiState
import io.torvoza.app.StudySource
import io.torvoza.app.TorvoZaViewModel
import io.torvoza.app.domain.companion.AiCompanionAction
import io.torvoza.app.domain.companion.AiDailyPlanRequest
import io.torvoza.app.domain.companion.AiWrongReviewRequest
import io.torvoza.app.domain.companion.AiWrongWordContext

/** AI 助教：对话、历史对话与伴学建议。 */
@Composable
internal fun AiTutorScreen(vm: TorvoZaViewModel, navController: NavHostController) {
    val visual = LocalTorvoZaColors.current
    val tutor by vm.aiTutor.collectAsState()
    val history by vm.aiTutorHistory.collectAsState()
    val companion by vm.aiCompanion.collectAsState()
    val settings by vm.settings.collectAsState()
    val today by vm.today.collectAsState()
    val wrong by vm.wrongWords.collectAsState()
    val books by vm.wordbooks.collectAsState()
    var input by remember { mutableStateOf("") }
    var showHistory by remember { mutableStateOf(false) }
    // Null while the wordbook list lacks the current id; requests then send an empty name and zero
    // due reviews.
    val book = books.firstOrNull { it.id == settings.wordbookId }
    // Only the first ten wrong words go to the AI as context, and both advice requests share them.
    val wrongContext = wrong.take(10).map { AiWrongWordContext(it.spelling, it.meaning, it.wrongCount, it.wordbookName) }
    val scroll = rememberScrollState()
    // A new message or reply scrolls the chat to its end.
    LaunchedEffect(tutor.messages.size, tutor.loading) { scroll.scrollTo(scroll.maxValue) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row {
            TextButton({ vm.startNewAiTutorChat() }) { Text("新对话") }
            TextButton({ showHistory = !showHistory }) { Text("历史对话") }
        }
        Row {
            TextButton({
                // unresolvedWrong sends the full wrong-list size, while recentWrongWords carries
                // at most ten of those words.
                vm.requestAiCompanion(
                    AiDailyPlanRequest(
                        wordbookName = book?.name.orEmpty(),
                        newCompleted = today.newAnswers,
                        newTarget = settings.dailyNewTarget,
                        reviewCompleted = today.reviewAnswers,
                        reviewTarget = settings.dailyReviewTarget,
                        dueReviews = book?.dueCount ?: 0,
                        unresolvedWrong = wrong.size,
                        recentWrongWords = wrongContext,
                    ),
                )
            }) { Text("今日建议") }
            TextButton({ vm.requestAiCompanion(AiWrongReviewRequest(book?.name.orEmpty(), wrongContext)) }) { Text("错题建议") }
        }
        AiCompanionStatus(companion)
        companion.reply?.let { reply ->
            val label = reply.actionLabel
            // Only these two actions get a route. Any other action, or a reply without an action
            // label, shows its text with no button.
            val route = when (reply.action) {
                AiCompanionAction.START_DAILY_STUDY -> Routes.study(StudySource.HOME)
                AiCompanionAction.REVIEW_WRONGS -> Routes.study(StudySource.WRONG)
                else -> null
            }
            if (label != null && route != null) Button({ navController.navigate(route) }) { Text(label) }
        }
        // weight(1f) gives the scrolling list whatever height is left, which keeps the input row
        // at the bottom.
        Column(Modifier.weight(1f).verticalScroll(scroll), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // History replaces the message list rather than showing beside it.
            if (showHistory) {
                if (history.isEmpty()) Text("暂无历史对话", color = visual.secondary)
                history.forEach { item ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Opening a conversation also hides the history so its messages show,
                        // while deleting keeps the list open.
                        TextButton({ vm.openAiTutorConversation(item.sessionId); showHistory = false }, Modifier.weight(1f)) {
                            Text("${item.title}（${item.messageCount} 条）")
                        }
                        TextButton({ vm.deleteAiTutorConversation(item.sessionId) }) { Text("删除") }
                    }
                }
            } else {
                tutor.messages.forEach { message ->
                    Text(
                        // The inline word-meaning pattern is withheld from this build (an empty
                        // Regex, which the formatter can't use): such a message shows as written.
                        remember(message.text) {
                            // Keyed by the text, so formatting runs again only when that message's
                            // text changes, not on every recomposition.
                            runCatching { formatAiTutorMessageForDisplay(message.text) }.getOrDefault(message.text)
                        },
                        Modifier.fillMaxWidth(),
                        color = if (message.fromUser) visual.accent else visual.text,
                        textAlign = if (message.fromUser) TextAlign.End else TextAlign.Start,
                    )
                }
                // The loading and error lines sit after the last message, inside the scrolled
                // area.
                if (tutor.loading) Text("老师正在思考…", color = visual.secondary)
                tutor.error?.let { Text(it, color = visual.error) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(input, { input = it }, Modifier.weight(1f), label = { Text("问老师") })
            // The field is cleared as soon as the text is handed to the view model, and sending is
            // disabled while a reply is loading.
            Button({ vm.sendAiTutorMessage(input); input = "" }, enabled = !tutor.loading) { Text("发送") }
        }
    }
}

/** 伴学建议的状态：生成中、错误、标题与正文（AI 助教屏与学习屏共用）。 */
@Composable
internal fun AiCompanionStatus(companion: AiCompanionUiState) {
    // Loading, error and reply are checked separately, so more than one can show at once.
    val visual = LocalTorvoZaColors.current
    if (companion.loading) Text("伴学建议生成中…", color = visual.secondary)
    companion.error?.let { Text(it, color = visual.error) }
    companion.reply?.let { reply ->
        Text(reply.title, color = visual.accent)
        Text(reply.message, color = visual.text)
    }
}
