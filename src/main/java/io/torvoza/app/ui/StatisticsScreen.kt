package io.torvoza.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import io.torvoza.app.StudySource
import io.torvoza.app.TorvoZaViewModel
import io.torvoza.app.data.db.StudyCounts
import java.time.YearMonth

private fun StudyCounts.line(): String = "答题 $answers · 正确 $correct · 错误 $wrong · 新词 $newAnswers · 复习 $reviewAnswers"

/** 学习统计：今日、本周、本月及当月每天，可切换本词书 / 全部词书。 */
@Composable
internal fun StatisticsScreen(vm: TorvoZaViewModel, navController: NavHostController) {
    val visual = LocalTorvoZaColors.current
    var allBooks by remember { mutableStateOf(false) }
    var month by remember { mutableStateOf(YearMonth.now()) }
    val today by vm.statisticsToday.collectAsState()
    val week by vm.statisticsWeek.collectAsState()
    val monthStats by vm.statisticsMonth.collectAsState()
    LaunchedEffect(allBooks, month) { vm.refreshStatistics(allBooks, month) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("学习统计", style = MaterialTheme.typography.headlineSmall, color = visual.text)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(!allBooks, { allBooks = false }, { Text("本词书") })
            FilterChip(allBooks, { allBooks = true }, { Text("全部词书") })
        }
        Text("今日  ${today.line()}", color = visual.text)
        Text("本周  ${week.line()}", color = visual.text)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton({ month = month.minusMonths(1) }) { Text("上个月") }
            Text("$month", color = visual.accent)
            TextButton({ month = month.plusMonths(1) }) { Text("下个月") }
        }
        Text("本月  ${monthStats.counts.line()}", color = visual.text)
        if (monthStats.days.isEmpty()) Text("本月暂无学习记录", color = visual.secondary)
        monthStats.days.forEach { day ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${day.localDate}  答题 ${day.answers} · 错 ${day.wrong} · 正确率 ${day.accuracy}%",
                    Modifier.weight(1f),
                    color = visual.secondary,
                )
                if (day.wrong > 0) {
                    TextButton({ navController.navigate(Routes.study(StudySource.STATISTICS, day.localDate)) }) {
                        Text("学习 ${day.localDate} 错词")
                    }
                }
            }
        }
    }
}
