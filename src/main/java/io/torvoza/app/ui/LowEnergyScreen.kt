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
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import io.torvoza.app.TorvoZaViewModel
import io.torvoza.app.domain.study.StudyPhase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 极简专注卡：一次一张，只选释义，不拼写；一组做完可再来一组。 */
@Composable
internal fun LowEnergyScreen(vm: TorvoZaViewModel, navController: NavHostController) {
    val study by vm.study.collectAsState()
    val colors = LocalTorvoZaColors.current
    val scope = rememberCoroutineScope()
    // Dispatchers.Main: finishStudyExit resumes from IO work, and popBackStack must run on the main thread.
    val exit: () -> Unit = { scope.launch(Dispatchers.Main) { if (vm.finishStudyExit()) navController.popBackStack() } }
    LaunchedEffect(Unit) { vm.startLowEnergyStudy() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("专注卡", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = exit) { Text("结束") }
        }
        study.error?.let { Text(it, color = colors.error) }
        val question = study.question
        when {
            study.phase == StudyPhase.SESSION_COMPLETE -> {
                Text("这一组完成了：答对 ${study.summary.correct} / ${study.summary.answers}")
                Button(onClick = { vm.continueLowEnergyStudy() }) { Text("再来一组") }
            }
            study.phase == StudyPhase.LOADING_NEXT || question == null -> Text("加载中…")
            else -> Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(question.word.spelling, style = MaterialTheme.typography.headlineMedium)
                    if (study.phase == StudyPhase.QUESTION) {
                        question.options.forEach { option ->
                            OutlinedButton(onClick = { vm.answer(option) }, Modifier.fillMaxWidth()) { Text(option) }
                        }
                    } else {
                        val correct = study.phase == StudyPhase.ANSWER_FEEDBACK_CORRECT
                        Text(if (correct) "答对了" else "没关系，记住它", color = if (correct) colors.success else colors.error)
                        Text(question.word.meaning)
                        Button(onClick = vm::continueStudy) { Text("下一张") }
                    }
                }
            }
        }
    }
}
