package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.local.WordWithWrong
import io.torvoza.app.data.export.WrongBookExportCodec
import io.torvoza.app.data.repository.StatisticsSnapshot
import io.torvoza.app.data.settings.TorvoZaSettings
import io.torvoza.app.domain.companion.AiCompanionRequest
import io.torvoza.app.domain.companion.AiConversationRequest
import io.torvoza.app.domain.companion.AiDailyPlanRequest
import io.torvoza.app.domain.companion.AiLearningProgressContext
import io.torvoza.app.domain.companion.AiWordExplanationRequest
import io.torvoza.app.domain.companion.AiWordLearningFactContext
import io.torvoza.app.domain.companion.AiWordbookProgressContext
import io.torvoza.app.domain.companion.AiWrongReviewRequest
import io.torvoza.app.domain.companion.AiWrongWordContext
import java.time.YearMonth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = TorvoZaApplication.createRepository()
    /**
     * Eagerly so that settings.value is already being updated when wrongBookExport reads it
     * synchronously. Until the first emission it holds default TorvoZaSettings().
     */
    private val settings = repository.settings.stateIn(viewModelScope, SharingStarted.Eagerly, TorvoZaSettings())
    /**
     * YearMonth.now() is evaluated once here, so this snapshot stays on the month the view model
     * was created in.
     */
    private val month = repository.statisticsForMonth(YearMonth.now()).stateIn(viewModelScope, SharingStarted.Eagerly, StatisticsSnapshot())
    private val _allWrongWords = MutableStateFlow<List<WordWithWrong>>(emptyList())
    private val _notice = MutableStateFlow<String?>(null)

    // Attaches learning progress across all wordbooks to the request.
    private suspend fun withFullLearningProgress(request: AiCompanionRequest): AiCompanionRequest {
        val wordbooks = repository.allWordbooks()
        val wrong = repository.allUnresolvedWrong()
        val learned = repository.recentLearnedWordFacts()
        val wrongFacts = repository.recentWrongAnswerFacts()
        // If two wordbooks share an id, associate keeps the last one's name.
        val wordbookNames = wordbooks.associate { it.id to it.name }

        val progress = AiLearningProgressContext(
            today = repository.allWordbooksTodayCounts().toAiContext(),
            week = repository.allWordbooksWeekCounts().toAiContext(),
            month = repository.allWordbooksMonthStatistics(YearMonth.now()).counts.toAiContext(),
            allTime = repository.allTimeCounts().toAiContext(),
            wordbookProgress = wordbooks.map {
                AiWordbookProgressContext(it.name, it.wordCount, it.learnedCount, it.dueCount, it.wrongCount, it.current, it.taskEnabled)
            },
            recentWrongWords = wrong.map {
                // A wrong word whose wordbook is not in the list gets an empty name rather than
                // null.
                AiWrongWordContext(it.spelling, it.meaning, it.wrongCount, wordbookNames[it.wordbookId].orEmpty())
            },
            recentLearnedWords = learned.map {
                AiWordLearningFactContext(it.spelling, it.meaning, it.wordbookName, it.answerCount, it.wrongCount, it.lastAnsweredAt)
            },
            recentWrongAnswerFacts = wrongFacts.map {
                AiWordLearningFactContext(it.spelling, it.meaning, it.wordbookName, it.answerCount, it.wrongCount, it.lastAnsweredAt)
            },
        )

        // This when has no else branch, so every new request subtype must get its own copy branch
        // here.
        return when (request) {
            is AiConversationRequest -> request.copy(learningProgress = progress)

            is AiDailyPlanRequest -> request.copy(learningProgress = progress)

            is AiWrongReviewRequest -> request.copy(learningProgress = progress)

            is AiWordExplanationRequest -> request.copy(learningProgress = progress)
        }
    }

    fun archiveWrong(wordbookId: String, wordId: Int, reason: String) {
        viewModelScope.launch {
            runCatching { repository.archiveWrong(wordbookId, wordId, reason) }
                .onSuccess {
                    // Any reason other than "MASTERED" shows the too-easy notice.
                    _notice.value = if (reason == "MASTERED") "已标记掌握" else "已标记为太简单"
                    // Runs only on success. On failure the current lists stay as they are and fail
                    // reports the error.
                    refresh()
                }
                .onFailure(::fail)
        }
    }

    fun restoreArchivedWrong(wordbookId: String, wordId: Int) {
        viewModelScope.launch {
            runCatching { repository.restoreArchivedWrong(wordbookId, wordId) }
                .onSuccess {
                    _notice.value = "已恢复到错题本"
                    refresh()
                }
                .onFailure(::fail)
        }
    }

    fun wrongBookExport(allWordbooks: Boolean): String {
        // Uses the last loaded wrong words, so the export is empty until they have been loaded.
        val rows = if (allWordbooks) _allWrongWords.value else _allWrongWords.value.filter { it.wordbookId == settings.value.wordbookId }
        return WrongBookExportCodec.encode(rows)
    }
}
