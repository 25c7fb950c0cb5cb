package io.torvoza.app

import java.time.YearMonth

internal suspend fun TorvoZaViewModel.refreshStatistics(
    allWordbooks: Boolean,
    month: YearMonth,
) {
    // A throw skips later assignments; earlier ones keep their new values, and the exception goes
    // to fail.
    try {
        if (allWordbooks) {
            _statisticsToday.value = repository.allWordbooksTodayCounts()
            _statisticsWeek.value = repository.allWordbooksWeekCounts()
            _statisticsMonth.value = repository.allWordbooksMonthStatistics(month)
        } else {
            // Read once so all three queries use one id.
            val wordbookId = settings.value.wordbookId
            _statisticsToday.value = repository.todayCounts(wordbookId)
            _statisticsWeek.value = repository.weekCounts(wordbookId)
            _statisticsMonth.value = repository.monthStatistics(wordbookId, month)
        }
    } catch (e: Exception) {
        fail(e)
    }
}
