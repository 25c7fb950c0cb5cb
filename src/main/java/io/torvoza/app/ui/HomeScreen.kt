/*
 * Lays out the home page from view-model flows: today's and this week's counts, the settings
 * targets and any available update. Every button only navigates or calls a view-model method. The
 * three study entries differ only by the StudySource passed to Routes.study, and the guidance line
 * comes from the date-based rotation.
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
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import io.torvoza.app.StudySource
import io.torvoza.app.TorvoZaViewModel
import io.torvoza.app.domain.home.dailyGuidanceFor
import java.time.LocalDate

/** 首页：今日与本周进度、今日宜忌、开始学习、低能量卡、词书与统计入口、新版本提示。 */
@Composable
internal fun HomeScreen(vm: TorvoZaViewModel, navController: NavHostController) {
    val today by vm.today.collectAsState()
    val week by vm.week.collectAsState()
    val settings by vm.settings.collectAsState()
    val update by vm.update.collectAsState()
    // Computed once when the screen enters composition and kept until it leaves, so it stays on
    // the day the screen was first shown.
    val guidance = remember { dailyGuidanceFor(LocalDate.now()) }
    val secondary = LocalTorvoZaColors.current.secondary
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("今日", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = { navController.navigate(Routes.WORDBOOKS) }) { Text("词书") }
            TextButton(onClick = { navController.navigate(Routes.STATISTICS) }) { Text("统计") }
        }
        // New-word and review progress are read against the daily targets from settings; accuracy
        // is correct answers out of all of today's answers.
        Text("新词 ${today.newAnswers}/${settings.dailyNewTarget} · 复习 ${today.reviewAnswers}/${settings.dailyReviewTarget} · 答对 ${today.correct}/${today.answers}")
        Text("本周答题 ${week.answers} · 答对 ${week.correct} · 学习 ${week.activeDays} 天", color = secondary)
        Text("宜 ${guidance.suitable} · 忌 ${guidance.avoid}", color = secondary)
        Button(onClick = { navController.navigate(Routes.study(StudySource.HOME)) }, Modifier.fillMaxWidth()) { Text("开始学习") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Uses the same route as 开始学习, only with a different StudySource.
            OutlinedButton(onClick = { navController.navigate(Routes.study(StudySource.HOME_REVIEW)) }) { Text("只复习") }
            OutlinedButton(onClick = { navController.navigate(Routes.study(StudySource.HOME_NEW)) }) { Text("只学新词") }
        }
        // The whole card is clickable and goes to its own route, not through Routes.study.
        Card(onClick = { navController.navigate(Routes.LOW_ENERGY) }, Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text("低能量模式", style = MaterialTheme.typography.titleMedium)
                Text("状态不好时，只做几张专注卡", color = secondary)
            }
        }
        // The update card appears only while the view model holds update info, and 忽略 clears it.
        update.info?.let { info ->
            val uriHandler = LocalUriHandler.current
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("发现新版本 ${info.versionName}")
                    Row {
                        // Opens the release notes when a link exists, otherwise the APK link
                        // itself.
                        TextButton(onClick = { uriHandler.openUri(info.releaseNotesUrl ?: info.apkUrl) }) { Text("查看") }
                        TextButton(onClick = vm::clearAvailableUpdate) { Text("忽略") }
                    }
                }
            }
        }
    }
}
