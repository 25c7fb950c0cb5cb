/*
 * Declares the Room queries the app runs against its five tables: wordbooks, words, study_events,
 * review_states and wrong_states. Almost every method is a suspend call that runs once and returns
 * a list, a row, a count or nothing. unresolvedWrongWordsFlow instead returns a Flow that Room
 * re-runs whenever the tables it reads change. Words, review states and wrong states are keyed by
 * a wordbookId plus wordId pair, and every join matches on both parts. Changing a wordbook's id
 * takes one update per table, because each rename statement touches only its own table.
 */
package io.torvoza.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TorvoZaDao {
    /**
     * Archived wordbooks are left out. Built-in ones come first, since 1 sorts before 0 under
     * DESC, and within each group the oldest createdAt comes first.
     */
    @Query("SELECT * FROM wordbooks WHERE archived = 0 ORDER BY builtIn DESC, createdAt ASC")
    suspend fun allWordbooks(): List<WordbookEntity>

    /**
     * Uses the same order but keeps archived rows, placing them after every unarchived one.
     */
    @Query("SELECT * FROM wordbooks ORDER BY archived ASC, builtIn DESC, createdAt ASC")
    suspend fun allWordbooksIncludingArchived(): List<WordbookEntity>

    @Query("SELECT * FROM wordbooks WHERE id = :wordbookId")
    suspend fun wordbook(wordbookId: String): WordbookEntity?

    @Query("SELECT COUNT(*) FROM wordbooks WHERE id = :wordbookId")
    suspend fun countWordbooks(wordbookId: String): Int

    /**
     * REPLACE removes any stored wordbook with a clashing key before inserting, so this call also
     * overwrites.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWordbook(wordbook: WordbookEntity)

    @Query("UPDATE wordbooks SET archived = :archived WHERE id = :wordbookId")
    suspend fun setWordbookArchived(wordbookId: String, archived: Boolean)

    @Query("UPDATE wordbooks SET taskEnabled = :enabled WHERE id = :wordbookId")
    suspend fun setWordbookTaskEnabled(wordbookId: String, enabled: Boolean)

    /**
     * Because of the builtIn = 0 condition, this call does nothing for built-in wordbooks or
     * unknown ids, and nothing reports which case happened.
     */
    @Query("UPDATE wordbooks SET name = :name WHERE id = :wordbookId AND builtIn = 0")
    suspend fun renameWordbookTitle(wordbookId: String, name: String)

    @Query("SELECT COUNT(*) FROM words WHERE wordbookId = :wordbookId")
    suspend fun wordCount(wordbookId: String): Int

    @Query("SELECT COUNT(*) FROM words WHERE wordbookId = :wordbookId")
    suspend fun countWords(wordbookId: String): Int

    /**
     * Both sides are trimmed and lower-cased, so " Apple" and "apple " count as the same spelling.
     */
    @Query("SELECT COUNT(*) FROM words WHERE wordbookId = :wordbookId AND lower(trim(spelling)) = lower(trim(:spelling))")
    suspend fun countSpelling(wordbookId: String, spelling: String): Int

    /**
     * MAX over no rows is NULL, so COALESCE makes an empty wordbook yield 1. A wordbook whose
     * highest wordId is 7 yields 8, and gaps below the maximum are never reused.
     */
    @Query("SELECT COALESCE(MAX(wordId), 0) + 1 FROM words WHERE wordbookId = :wordbookId")
    suspend fun nextWordId(wordbookId: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWords(words: List<WordEntity>)

    @Query("SELECT * FROM words WHERE wordbookId = :wordbookId ORDER BY wordId")
    suspend fun allWords(wordbookId: String): List<WordEntity>

    @Query("SELECT * FROM words ORDER BY wordbookId, wordId")
    suspend fun allWordsForBackup(): List<WordEntity>

    @Query("SELECT COUNT(*) FROM words WHERE wordbookId = :wordbookId")
    suspend fun countWordsForMigration(wordbookId: String): Int

    /**
     * The range is half-open, so an answer at exactly end is excluded. With no events in range,
     * COUNT gives 0 and COALESCE turns the NULL SUM into 0.
     */
    @Query("SELECT COUNT(*) AS totalCount, COALESCE(SUM(CASE WHEN isCorrect = 1 THEN 1 ELSE 0 END), 0) AS correctCount FROM study_events WHERE answeredAt >= :start AND answeredAt < :end")
    suspend fun countsBetween(start: Long, end: Long): StudyCountsRow

    @Query("SELECT * FROM study_events WHERE answeredAt >= :start AND answeredAt < :end ORDER BY answeredAt")
    suspend fun eventsBetween(start: Long, end: Long): List<StudyEventEntity>

    @Query("SELECT * FROM review_states WHERE wordbookId = :wordbookId AND wordId = :wordId")
    suspend fun reviewState(wordbookId: String, wordId: Int): ReviewStateEntity?

    @Query(
        "SELECT * FROM words AS w INNER JOIN review_states AS r ON w.wordbookId = r.wordbookId AND w.wordId = r.wordId WHERE w.wordbookId = :wordbookId AND r.dueDate <= :today ORDER BY r.level DESC, r.dueDate ASC, w.wordId ASC",
    )
    /**
     * dueDate and today are compared as text, so both must use a format whose text order matches
     * date order, such as zero-padded year-month-day. Results put the highest level first, then
     * the longest overdue, then break ties by wordId.
     */
    suspend fun dueReviewWords(wordbookId: String, today: String): List<WordEntity>

    /**
     * Counts review states alone, without the join to words that dueReviewWords uses.
     */
    @Query("SELECT COUNT(*) FROM review_states WHERE wordbookId = :wordbookId AND dueDate <= :today")
    suspend fun dueReviewCount(wordbookId: String, today: String): Int

    @Query(
        "SELECT COUNT(DISTINCT wordId) FROM study_events WHERE wordbookId = :wordbookId AND mode = 'learn' AND isCorrect = 1",
    )
    /**
     * DISTINCT counts each word once, however many correct 'learn' answers it has. Words only ever
     * answered wrongly are not counted.
     */
    suspend fun learnedWordCount(wordbookId: String): Int

    @Query(
        "SELECT COUNT(DISTINCT wordId) FROM study_events WHERE wordbookId = :wordbookId AND mode = :mode",
    )
    /**
     * Counts distinct words that have at least one event in the given mode, not the number of
     * events.
     */
    suspend fun studyEventCountByMode(wordbookId: String, mode: String): Int

    @Query(
        "SELECT words.*, wrong_states.wrongCount, wrong_states.firstWrongAt, wrong_states.lastWrongAt, wrong_states.resolved, wrong_states.resolutionReason, wrong_states.resolvedAt FROM words AS words INNER JOIN wrong_states AS wrong_states ON words.wordbookId = wrong_states.wordbookId AND words.wordId = wrong_states.wordId WHERE words.wordbookId = :wordbookId AND wrong_states.resolved = 0 ORDER BY wrong_states.lastWrongAt DESC LIMIT :limit",
    )
    /**
     * Returns the most recently missed words first, at most limit rows.
     */
    suspend fun unresolvedWrongEntities(wordbookId: String, limit: Int): List<WordEntity>

    @Query(
        "UPDATE study_events SET wordbookId = :toId WHERE wordbookId = :fromId",
    )
    /**
     * Updates every event under fromId. Any events already stored under toId end up mixed with the
     * moved ones.
     */
    suspend fun renameStudyEventsWordbook(fromId: String, toId: String)

    @Query("SELECT * FROM review_states ORDER BY wordbookId, wordId")
    suspend fun allReviewStatesForBackup(): List<ReviewStateEntity>

    @Query(
        "SELECT * FROM words AS words INNER JOIN wrong_states AS wrong_states ON words.wordbookId = wrong_states.wordbookId AND words.wordId = wrong_states.wordId WHERE words.wordbookId = :wordbookId AND wrong_states.resolved = 0 AND wrong_states.lastWrongAt >= :start AND wrong_states.lastWrongAt < :end ORDER BY wrong_states.lastWrongAt DESC LIMIT :limit",
    )
    /**
     * Keeps unresolved wrong words whose last miss falls within [start, end), newest first, at
     * most limit rows.
     */
    suspend fun unresolvedWrongEntitiesBetween(wordbookId: String, start: Long, end: Long, limit: Int): List<WordEntity>

    @Query("SELECT * FROM study_events ORDER BY eventId")
    suspend fun allStudyEventsForBackup(): List<StudyEventEntity>

    @Query("SELECT * FROM wrong_states ORDER BY wordbookId, wordId")
    suspend fun allWrongStatesForBackup(): List<WrongStateEntity>

    @Query(
        "SELECT * FROM words AS words INNER JOIN wrong_states AS wrong_states ON words.wordbookId = wrong_states.wordbookId AND words.wordId = wrong_states.wordId WHERE words.wordbookId = :wordbookId AND wrong_states.resolved = 0 ORDER BY wrong_states.lastWrongAt DESC",
    )
    /**
     * Room emits the current result first, then re-runs the query and emits again whenever words
     * or wrong_states change.
     */
    fun unresolvedWrongWordsFlow(wordbookId: String): Flow<List<WordWithWrong>>

    @Query(
        "SELECT * FROM words AS words INNER JOIN wrong_states AS wrong_states ON words.wordbookId = wrong_states.wordbookId AND words.wordId = wrong_states.wordId WHERE words.wordbookId = :wordbookId AND wrong_states.resolved = 0 ORDER BY wrong_states.lastWrongAt DESC",
    )
    suspend fun unresolvedWrongWords(wordbookId: String): List<WordWithWrong>

    @Query(
        "SELECT * FROM words AS words INNER JOIN wrong_states AS wrong_states ON words.wordbookId = wrong_states.wordbookId AND words.wordId = wrong_states.wordId WHERE wrong_states.resolved = 0 ORDER BY wrong_states.lastWrongAt DESC",
    )
    suspend fun allUnresolvedWrongWords(): List<WordWithWrong>

    @Query(
        "SELECT * FROM words AS words INNER JOIN wrong_states AS wrong_states ON words.wordbookId = wrong_states.wordbookId AND words.wordId = wrong_states.wordId WHERE wrong_states.resolved = 1 ORDER BY wrong_states.resolvedAt DESC",
    )
    suspend fun allArchivedWrongWords(): List<ArchivedWrongWord>

    @Query("SELECT COUNT(*) FROM wrong_states WHERE wordbookId = :wordbookId AND resolved = 0")
    suspend fun unresolvedWrongCount(wordbookId: String): Int

    @Query("SELECT COUNT(*) FROM study_events")
    suspend fun studyEventCount(): Int

    @Query(
        "SELECT * FROM words AS w WHERE w.wordbookId = :wordbookId AND NOT EXISTS (SELECT 1 FROM review_states AS r WHERE r.wordbookId = w.wordbookId AND r.wordId = w.wordId) AND NOT EXISTS (SELECT 1 FROM wrong_states AS wrong WHERE wrong.wordbookId = w.wordbookId AND wrong.wordId = w.wordId AND wrong.resolved = 0) ORDER BY w.wordId",
    )
    /**
     * A word qualifies when it has no review state and no unresolved wrong state. A word whose
     * wrong state has been resolved still counts as new if it has no review state.
     */
    suspend fun newEligibleWords(wordbookId: String): List<WordEntity>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertStudyEventIgnore(event: StudyEventEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStudyEvents(events: List<StudyEventEntity>)

    @Query("DELETE FROM review_states WHERE wordbookId = :wordbookId")
    suspend fun deleteReviewStatesForWordbook(wordbookId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReviewStates(states: List<ReviewStateEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertReviewState(state: ReviewStateEntity)

    /**
     * Each clear empties a single table as its own statement.
     */
    @Query("DELETE FROM study_events")
    suspend fun clearStudyEvents()

    @Query("DELETE FROM review_states")
    suspend fun clearReviewStates()

    @Query("DELETE FROM wrong_states")
    suspend fun clearWrongStates()

    @Query("DELETE FROM wordbooks")
    suspend fun clearWordbooks()

    @Query("DELETE FROM words")
    suspend fun clearWords()

    @Query("DELETE FROM wrong_states WHERE wordbookId = :wordbookId")
    suspend fun deleteWrongStatesForWordbook(wordbookId: String)

    @Query("DELETE FROM words WHERE wordbookId = :wordbookId")
    suspend fun deleteWordsForWordbook(wordbookId: String)

    /**
     * The builtIn = 0 condition protects built-in wordbooks. This statement touches only the
     * wordbooks table, so the wordbook's words and states need their own deletes.
     */
    @Query("DELETE FROM wordbooks WHERE id = :wordbookId AND builtIn = 0")
    suspend fun deleteUserWordbook(wordbookId: String)

    @Query("SELECT * FROM wrong_states WHERE wordbookId = :wordbookId AND wordId = :wordId")
    suspend fun wrongState(wordbookId: String, wordId: Int): WrongStateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWrongStates(states: List<WrongStateEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertWrongState(state: WrongStateEntity)

    @Query("UPDATE review_states SET wordbookId = :toId WHERE wordbookId = :fromId")
    suspend fun renameReviewStatesWordbook(fromId: String, toId: String)

    @Query("UPDATE wrong_states SET wordbookId = :toId WHERE wordbookId = :fromId")
    suspend fun renameWrongStatesWordbook(fromId: String, toId: String)

    @Query("UPDATE words SET wordbookId = :toId WHERE wordbookId = :fromId")
    suspend fun renameWordsWordbook(fromId: String, toId: String)

    /**
     * Changes only the wordbook row's id. Rows in the other tables keep fromId until their own
     * rename runs.
     */
    @Query("UPDATE wordbooks SET id = :toId WHERE id = :fromId")
    suspend fun renameWordbook(fromId: String, toId: String)

    /**
     * Because the condition includes resolved = 0, only open entries are archived. The returned
     * count is 0 when the word has no open entry, for example when it is already archived.
     */
    @Query("UPDATE wrong_states SET resolved = 1, resolutionReason = :reason, resolvedAt = :resolvedAt WHERE wordbookId = :wordbookId AND wordId = :wordId AND resolved = 0")
    suspend fun archiveWrongState(wordbookId: String, wordId: Int, reason: String, resolvedAt: Long): Int

    /**
     * Mirrors archiveWrongState: it clears the reason and time, and returns 0 when nothing
     * matching was resolved.
     */
    @Query("UPDATE wrong_states SET resolved = 0, resolutionReason = NULL, resolvedAt = NULL WHERE wordbookId = :wordbookId AND wordId = :wordId AND resolved = 1")
    suspend fun restoreWrongState(wordbookId: String, wordId: Int): Int

    /**
     * Reopens resolved entries that have no resolvedAt and returns how many rows changed.
     */
    @Query("UPDATE wrong_states SET resolved = 0, resolutionReason = NULL, resolvedAt = NULL WHERE resolved = 1 AND resolvedAt IS NULL")
    suspend fun reopenLegacyCorrectedWrongStates(): Int

    /**
     * Changes only dueDate and creates nothing, so a word without a review state is left as it is.
     */
    @Query("UPDATE review_states SET dueDate = :dueDate WHERE wordbookId = :wordbookId AND wordId = :wordId")
    suspend fun postponeReviewUntil(wordbookId: String, wordId: Int, dueDate: String)

    /**
     * Returns the newest events first, at most limit rows, mapped onto WordLearningFact.
     */
    @Query("SELECT * FROM study_events ORDER BY answeredAt DESC LIMIT :limit")
    suspend fun recentWordLearningFacts(limit: Int): List<WordLearningFact>

    @Query("SELECT * FROM study_events WHERE isCorrect = 0 ORDER BY answeredAt DESC LIMIT :limit")
    suspend fun recentWrongAnswerFacts(limit: Int): List<WordLearningFact>
}
