package io.torvoza.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import io.torvoza.app.TorvoZaViewModel
import io.torvoza.app.diagnostics.TtsManager
import io.torvoza.app.domain.companion.AiWordExplanationRequest
import io.torvoza.app.domain.study.StudyPhase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 学习屏：选择释义、反馈（可问 AI 助教这个词）、拼写纠正、继续与本组小结；「退出学习」与「完成」经 finishStudyExit 离开，系统返回保留会话。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun StudyScreen(
    vm: TorvoZaViewModel,
    navController: NavHostController,
    source: String,
    date: String?,
    wordbookId: String?,
) {
    val study by vm.study.collectAsState()
    val settings by vm.settings.collectAsState()
    val companion by vm.aiCompanion.collectAsState()
    val colors = LocalTorvoZaColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tts = remember { TtsManager(context) }
    val spellingRequester = remember { BringIntoViewRequester() }
    // Dispatchers.Main: finishStudyExit resumes from IO work, and popBackStack must run on the main thread.
    val exit: () -> Unit = { scope.launch(Dispatchers.Main) { if (vm.finishStudyExit()) navController.popBackStack() } }
    LaunchedEffect(source, date, wordbookId) { vm.startRoute(source, date, wordbookId) }
    DisposableEffect(tts) { TtsShutdownEffect(tts) }
    val word = study.question?.word
    DisposableEffect(word, settings.autoplayPronunciation) {
        tts.configure(settings.pronunciationRate, settings.pronunciationPitch)
        if (settings.autoplayPronunciation && word != null) tts.speak(word.spelling)
        TtsStopOnDispose(tts)
    }
    val spelling = study.phase == StudyPhase.ANSWER_FEEDBACK_WRONG || study.phase == StudyPhase.SPELLING_CORRECTION
    LaunchedEffect(spelling) { if (spelling) scrollSpellingFieldIntoView(spellingRequester) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (study.total > 0) "${study.index + 1} / ${study.total}" else "学习", Modifier.weight(1f))
            TextButton(onClick = exit) { Text("退出学习") }
        }
        study.error?.let { Text(it, color = colors.error) }
        study.warning?.let { Text(it, color = colors.secondary) }
        val question = study.question
        when {
            study.phase == StudyPhase.SESSION_COMPLETE -> {
                val summary = study.summary
                Text("本组完成", style = MaterialTheme.typography.headlineSmall)
                Text("答题 ${summary.answers} · 答对 ${summary.correct} · 答错 ${summary.wrong} · 正确率 ${summary.accuracy}%")
                Text("新词 ${summary.newWords} · 复习 ${summary.reviews} · 重练 ${summary.retries}", color = colors.secondary)
                Button(onClick = exit) { Text("完成") }
            }
            study.phase == StudyPhase.LOADING_NEXT || question == null -> Text("加载中…")
            else -> {
                Text(question.word.spelling, style = MaterialTheme.typography.headlineMedium)
                question.word.phonetic?.let { Text(it, color = colors.secondary) }
                when (study.phase) {
                    StudyPhase.QUESTION -> question.options.forEach { option ->
                        OutlinedButton(onClick = { vm.answer(option) }, Modifier.fillMaxWidth()) { Text(option) }
                    }
                    StudyPhase.ANSWER_FEEDBACK_CORRECT, StudyPhase.READY_TO_CONTINUE -> {
                        Text(if (study.phase == StudyPhase.READY_TO_CONTINUE) "拼写正确" else "回答正确", color = colors.success)
                        Text(question.word.meaning)
                        Button(onClick = vm::continueStudy) { Text("继续") }
                    }
                    else -> {
                        // The shared companion state may hold another word's help: show it once asked for this card.
                        var asked by remember(question.word.wordbookId, question.word.wordId) { mutableStateOf(false) }
                        study.selectedOption?.let { Text("回答错误：$it", color = colors.error) }
                        Text("正确释义：${question.word.meaning}")
                        OutlinedTextField(
                            study.spellingInput,
                            vm::setSpellingInput,
                            Modifier.fillMaxWidth().bringIntoViewRequester(spellingRequester),
                            label = { Text("拼写这个单词") },
                            isError = study.spellingWrong,
                            singleLine = true,
                        )
                        if (study.spellingWrong) Text("拼写不对，再试一次", color = colors.error)
                        Button(onClick = vm::submitSpelling) { Text("提交拼写") }
                        TextButton({
                            asked = true
                            vm.requestAiCompanion(AiWordExplanationRequest(question.word.spelling, question.word.meaning, userQuestion = ""))
                        }) { Text("问 AI 助教") }
                        if (asked) AiCompanionStatus(companion)
                    }
                }
            }
        }
    }
}
