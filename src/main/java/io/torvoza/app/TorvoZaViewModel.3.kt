package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.data.settings.TorvoZaSettings
import io.torvoza.app.domain.study.StudyCandidate
import io.torvoza.app.domain.study.StudyCandidateType
import java.time.LocalDate
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = TorvoZaRepository(application)
    /**
     * Eagerly starts collecting at once, but until the first emission `value` is the default
     * TorvoZaSettings(), so early calls read default targets and wordbook.
     */
    val settings: StateFlow<TorvoZaSettings> =
        repository.settings.stateIn(viewModelScope, SharingStarted.Eagerly, TorvoZaSettings())

    fun startHomeReviewStudy(wordbookId: String) {
        startStudySession("home-review", wordbookId = wordbookId) {
            // Same daily query as the other entries, with both limits passed; only RETRY and
            // REVIEW items are kept, so the count can be below reviewLimit.
            repository.dailyStudyCandidates(
                wordbookId = wordbookId,
                reviewLimit = settings.value.dailyReviewTarget,
                newLimit = settings.value.dailyNewTarget,
            ).filter { it.type == StudyCandidateType.RETRY || it.type == StudyCandidateType.REVIEW }
        }
    }

    /**
     * The default is read from settings.value at each call, not fixed when the class is built.
     */
    fun startHomeNewStudy(wordbookId: String = settings.value.wordbookId) {
        startStudySession("home-new", wordbookId = wordbookId) {
            repository.dailyStudyCandidates(
                wordbookId = wordbookId,
                reviewLimit = settings.value.dailyReviewTarget,
                newLimit = settings.value.dailyNewTarget,
            ).filter { it.type == StudyCandidateType.NEW }
        }
    }

    // 先清理当前的 session 与内存中的学习状态，再重新启动一个轻量 session。
    fun continueLowEnergyStudy(wordbookId: String = settings.value.wordbookId) {
        // All three steps run in one coroutine, so the new session starts only after both clears
        // have returned.
        viewModelScope.launch {
            repository.clearActiveStudySession()
            clearStudyMemory()
            startLowEnergyStudy(wordbookId)
        }
    }

    fun startLowEnergyStudy(wordbookId: String = settings.value.wordbookId) {
        startStudySession("low-energy", wordbookId = wordbookId) {
            repository.lowEnergyCandidates(wordbookId)
        }
    }

    fun startWrongStudy(wordbookId: String = settings.value.wordbookId) {
        startStudySession("wrong", wordbookId = wordbookId) {
            // At most 100 wrong words are loaded, and every one is studied as RETRY.
            repository.wrongStudyWords(wordbookId, 100).map { word -> StudyCandidate(word, StudyCandidateType.RETRY) }
        }
    }

    fun startWordbookStudy(wordbookId: String) {
        startStudySession("wordbooks", wordbookId = wordbookId) {
            repository.dailyStudyCandidates(
                wordbookId = wordbookId,
                reviewLimit = settings.value.dailyReviewTarget,
                newLimit = settings.value.dailyNewTarget,
            )
        }
    }

    fun startFreeStudy(wordbookId: String) {
        startStudySession("free", wordbookId = wordbookId) {
            repository.freeStudyCandidates(wordbookId)
        }
    }

    fun startDateStudy(date: String, wordbookId: String = settings.value.wordbookId) {
        startStudySession("statistics", targetDate = date, wordbookId = wordbookId) {
            // LocalDate.parse takes ISO form like "2024-03-07" and throws DateTimeParseException
            // otherwise.
            repository.wrongWordsForEventDate(wordbookId, LocalDate.parse(date))
                .map { word -> StudyCandidate(word, StudyCandidateType.RETRY) }
        }
    }

    fun startWrongDateStudy(date: String, wordbookId: String) {
        // Shares the "wrong" tag with startWrongStudy; targetDate marks this session as tied to
        // one date.
        startStudySession("wrong", targetDate = date, wordbookId = wordbookId) {
            repository.unresolvedWrongWordsForDate(wordbookId, LocalDate.parse(date))
                .map { word -> StudyCandidate(word, StudyCandidateType.RETRY) }
        }
    }

}
