/*
 * Records one answer attempt, with the study-event insert acting as a replay guard. When that
 * insert is ignored, the function returns a duplicate result before any state is touched. For NEW
 * and REVIEW candidates, it advances the review schedule from the previous level. Any wrong
 * answer, of any candidate type, also updates the wrong-answer record.
 */
package io.torvoza.app.data.repository

import io.torvoza.app.data.db.ReviewStateEntity
import io.torvoza.app.data.db.StudyEventEntity
import io.torvoza.app.data.db.WrongStateEntity
import io.torvoza.app.domain.study.ReviewScheduler
import io.torvoza.app.domain.study.StudyCandidateType

import java.time.LocalDate

internal suspend fun TorvoZaRepository.commitAnswer(attempt: AnswerAttempt): AnswerCommitResult {
    val insertedId = dao.insertStudyEventIgnore(
        StudyEventEntity(
            attemptId = attempt.attemptId,
            wordbookId = attempt.word.wordbookId,
            wordId = attempt.word.wordId,
            answeredAt = attempt.answeredAt,
            isCorrect = attempt.correct,
            isNew = attempt.candidateType == StudyCandidateType.NEW,
            mode = attempt.mode
        )
    )
    // An ignored insert (-1) means this attempt was already recorded.
    if (insertedId == -1L) {
        return AnswerCommitResult(committed = true, duplicate = true, attemptId = attempt.attemptId)
    }

    if (attempt.candidateType == StudyCandidateType.NEW || attempt.candidateType == StudyCandidateType.REVIEW) {
        val previous = dao.reviewState(attempt.word.wordbookId, attempt.word.wordId)
        // A missing previous row yields null here, which never equals the date, so a word's first
        // answer always counts as not promoted today.
        val promotedToday = previous?.lastReviewLocalDate == attempt.localDate
        val scheduled = ReviewScheduler.afterAnswer(previous?.level, attempt.correct, promotedToday)
        // The date is parsed as ISO yyyy-MM-dd, so an interval of 3 lands three calendar days
        // later, crossing month ends; a malformed date throws.
        val reviewDate = LocalDate.parse(attempt.localDate)
            .plusDays(scheduled.intervalDays.toLong())
            .toString()
        // Counts carry over from the previous row, starting at zero, so two correct answers then
        // one wrong give correctCount 2 and wrongCount 1.
        dao.upsertReviewState(
            ReviewStateEntity(
                wordbookId = attempt.word.wordbookId,
                wordId = attempt.word.wordId,
                level = scheduled.level,
                intervalDays = scheduled.intervalDays,
                dueDate = reviewDate,
                correctCount = (previous?.correctCount ?: 0) + if (attempt.correct) 1 else 0,
                wrongCount = (previous?.wrongCount ?: 0) + if (attempt.correct) 0 else 1,
                lastAnsweredAt = attempt.answeredAt,
                lastReviewLocalDate = attempt.localDate
            )
        )
    }

    // firstWrongAt keeps the earliest time, while lastWrongAt is overwritten and resolved is reset
    // to false, reopening a resolved entry.
    if (!attempt.correct) {
        val previous = dao.wrongState(attempt.word.wordbookId, attempt.word.wordId)
        dao.upsertWrongState(
            WrongStateEntity(
                wordbookId = attempt.word.wordbookId,
                wordId = attempt.word.wordId,
                wrongCount = (previous?.wrongCount ?: 0) + 1,
                firstWrongAt = previous?.firstWrongAt ?: attempt.answeredAt,
                lastWrongAt = attempt.answeredAt,
                resolved = false
            )
        )
    }

    return AnswerCommitResult(committed = true, duplicate = false, attemptId = attempt.attemptId)
}
