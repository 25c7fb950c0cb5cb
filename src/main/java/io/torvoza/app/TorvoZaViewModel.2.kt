package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.local.ArchivedWrongWord
import io.torvoza.app.data.local.StudyCounts
import io.torvoza.app.data.local.WordWithWrong
import io.torvoza.app.data.local.WordbookSummary
import io.torvoza.app.data.repository.StatisticsSnapshot
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.data.settings.TorvoZaSettings
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.update.UpdateCheckResult
import io.torvoza.app.update.UpdateChecker
import io.torvoza.app.widget.ProgressWidgetUpdater
import java.time.YearMonth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = TorvoZaRepository(application)
    private val updateChecker = UpdateChecker(application)

    /**
     * Placeholder settings until refresh loads the stored ones.
     */
    private val _settings = MutableStateFlow(TorvoZaSettings(wordbookId = "demo"))
    val settings: StateFlow<TorvoZaSettings> = _settings.asStateFlow()
    private val _today = MutableStateFlow(StudyCounts())
    private val _week = MutableStateFlow(StudyCounts())
    private val _month = MutableStateFlow(StatisticsSnapshot())
    val month: StateFlow<StatisticsSnapshot> = _month.asStateFlow()
    private val _wrongWords = MutableStateFlow<List<WordWithWrong>>(emptyList())
    private val _allWrongWords = MutableStateFlow<List<WordWithWrong>>(emptyList())
    private val _archivedWrongWords = MutableStateFlow<List<ArchivedWrongWord>>(emptyList())
    private val _wordbooks = MutableStateFlow<List<WordbookSummary>>(emptyList())
    private val _eventCount = MutableStateFlow(0)
    val eventCount: StateFlow<Int> = _eventCount.asStateFlow()
    private val _update = MutableStateFlow(UpdateUiState())

    fun refresh() {
        viewModelScope.launch {
            // A throw at any step skips the rest, leaving earlier flows updated and later ones
            // stale.
            try {
                // Settings load first because their wordbookId scopes the per-wordbook queries
                // below.
                val settings = repository.currentSettings()
                _settings.value = settings
                val wordbookId = settings.wordbookId
                _today.value = repository.todayCounts(wordbookId)
                _week.value = repository.weekCounts(wordbookId)
                _month.value = repository.monthStatistics(wordbookId, YearMonth.now())
                _wrongWords.value = repository.unresolvedWrong(wordbookId)
                _allWrongWords.value = repository.allUnresolvedWrong()
                _archivedWrongWords.value = repository.allArchivedWrong()
                _wordbooks.value = repository.allWordbooks()
                _eventCount.value = repository.eventCount()
                refreshStatistics(false, YearMonth.now())
                DiagnosticLogStore.record("HOME_READY", "events=${_eventCount.value}")
                // The widget is refreshed last, after all counts have been stored.
                ProgressWidgetUpdater.updateAll(getApplication())
            } catch (e: Exception) {
                fail(e)
            }
        }
    }

    fun checkForUpdate(force: Boolean = true) {
        // Only one check runs at a time; the flag is set before launching, so a second call made
        // before the coroutine starts also returns here.
        if (_update.value.checking) return
        _update.update { it.copy(checking = true, message = null) }
        viewModelScope.launch {
            when (val result = updateChecker.check(
                15,
                "io.torvoza.app.nativepreview",
                force,
            )) {
                is UpdateCheckResult.Available -> {
                    // Each branch replaces the whole state, which also clears checking; an
                    // available update is reported even when force is false.
                    _update.value = UpdateUiState(info = result.info, message = "发现 ${result.info.versionName}")
                    DiagnosticLogStore.record("UPDATE_AVAILABLE", "code=${result.info.versionCode}")
                }
                UpdateCheckResult.Current -> {
                    // A background check (force false) stays silent when already current or on
                    // failure, though failures are still logged.
                    _update.value = UpdateUiState(message = if (force) "当前已是最新版本" else null)
                    if (force) DiagnosticLogStore.record("UPDATE_CURRENT", "code=15")
                }
                is UpdateCheckResult.Failed -> {
                    _update.value = UpdateUiState(message = if (force) "检查失败：${result.message}" else null)
                    DiagnosticLogStore.record("UPDATE_CHECK_FAILED", result.message)
                }
            }
        }
    }

    fun clearAvailableUpdate() {
        // Only the update info is dropped; message and checking keep their values.
        _update.update { it.copy(info = null) }
    }

    fun startStudy() {
        startStudySession(
            sourceSurface = "home",
            sourceWordbookId = settings.value.wordbookId,
        ) {
            repository.dailyStudyCandidates(
                settings.value.wordbookId,
                dailyReviewTarget = settings.value.dailyReviewTarget,
                dailyNewTarget = settings.value.dailyNewTarget,
            )
        }
    }

}
