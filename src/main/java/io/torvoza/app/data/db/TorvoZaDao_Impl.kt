/*
 * Implements the DAO over five tables: wordbooks, words, study_events, review_states and
 * wrong_states. Inserts go through per-table adapter objects built once per DAO instance. Reads
 * bind their arguments by 1-based index, step through the rows and rebuild each entity field by
 * field. Updates and deletes each run one statement. Calls share no state beyond the database and
 * those adapters, but tasks that span tables, such as changing a wordbook id or clearing all data,
 * take one call per table, each in its own transaction. One method returns a Flow that re-runs its
 * query whenever the tables it reads change.
 */
package io.torvoza.app.`data`.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements TorvoZaDao over a RoomDatabase. Every call prepares its own statement and closes it
 * in finally, even when a step or read throws. Reads run read-only outside a transaction, and
 * writes run inside a write transaction.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class TorvoZaDao_Impl(
  private val __db: RoomDatabase,
) : TorvoZaDao {
  /**
   * Writes a whole wordbook row. The statement is INSERT OR REPLACE, so a row that clashes with an
   * existing key is deleted and the new one inserted in its place. insertWordbook therefore also
   * overwrites a stored wordbook that has the same key, rather than failing.
   */
  private val __insertAdapterOfWordbookEntity: EntityInsertAdapter<WordbookEntity> = object :
      EntityInsertAdapter<WordbookEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `wordbooks` (`id`,`name`,`builtIn`,`archived`,`taskEnabled`,`createdAt`) VALUES (?,?,?,?,?,?)"

    // Binds the six placeholders in the order of the column list in createQuery. Moving a column
    // in one without the other writes values into the wrong columns without any error.
    protected override fun bind(statement: SQLiteStatement, entity: WordbookEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.name)
      // Kotlin Booleans have no bind call of their own, so each flag becomes 1 or 0 before
      // bindLong. The read methods turn it back into a Boolean by testing for non-zero.
      val _tmp: Int = if (entity.builtIn) 1 else 0
      statement.bindLong(3, _tmp.toLong())
      val _tmp_1: Int = if (entity.archived) 1 else 0
      statement.bindLong(4, _tmp_1.toLong())
      val _tmp_2: Int = if (entity.taskEnabled) 1 else 0
      statement.bindLong(5, _tmp_2.toLong())
      statement.bindLong(6, entity.createdAt)
    }
  }

  /**
   * Writes word rows under the same replace-on-conflict rule. insertWords passes a whole list
   * through this adapter inside one write transaction, so an exception on any row rolls back the
   * whole batch.
   */
  private val __insertAdapterOfWordEntity: EntityInsertAdapter<WordEntity> = object :
      EntityInsertAdapter<WordEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `words` (`wordbookId`,`wordId`,`spelling`,`phonetic`,`meaning`,`example`) VALUES (?,?,?,?,?,?)"

    // wordId is an Int in the entity and is widened to a Long for bindLong. The read methods
    // narrow it back with toInt().
    protected override fun bind(statement: SQLiteStatement, entity: WordEntity) {
      statement.bindText(1, entity.wordbookId)
      statement.bindLong(2, entity.wordId.toLong())
      statement.bindText(3, entity.spelling)
      // phonetic and example are the only nullable word columns, so each gets an explicit bindNull
      // when absent. The required text columns are bound directly.
      val _tmpPhonetic: String? = entity.phonetic
      if (_tmpPhonetic == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpPhonetic)
      }
      statement.bindText(5, entity.meaning)
      val _tmpExample: String? = entity.example
      if (_tmpExample == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpExample)
      }
    }
  }

  /**
   * Stores study events. Placeholder 1 is wrapped in nullif(?, 0), so an entity whose eventId is 0
   * writes NULL into eventId. Any other eventId is written exactly as given.
   */
  private val __insertAdapterOfStudyEventEntity: EntityInsertAdapter<StudyEventEntity> = object :
      EntityInsertAdapter<StudyEventEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `study_events` (`eventId`,`attemptId`,`wordbookId`,`wordId`,`answeredAt`,`isCorrect`,`isNew`,`mode`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: StudyEventEntity) {
      // eventId is bound as a plain long here. The 0-to-NULL step happens in the SQL's nullif, so
      // changing the query changes how a 0 id is stored.
      statement.bindLong(1, entity.eventId)
      statement.bindText(2, entity.attemptId)
      statement.bindText(3, entity.wordbookId)
      statement.bindLong(4, entity.wordId.toLong())
      statement.bindLong(5, entity.answeredAt)
      val _tmp: Int = if (entity.isCorrect) 1 else 0
      statement.bindLong(6, _tmp.toLong())
      val _tmp_1: Int = if (entity.isNew) 1 else 0
      statement.bindLong(7, _tmp_1.toLong())
      statement.bindText(8, entity.mode)
    }
  }

  /**
   * Shared by insertReviewStates for batches and upsertReviewState for single rows.
   * Replace-on-conflict is what lets the single-row call act as an upsert.
   */
  private val __insertAdapterOfReviewStateEntity: EntityInsertAdapter<ReviewStateEntity> = object :
      EntityInsertAdapter<ReviewStateEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `review_states` (`wordbookId`,`wordId`,`level`,`intervalDays`,`dueDate`,`correctCount`,`wrongCount`,`lastAnsweredAt`,`lastReviewLocalDate`) VALUES (?,?,?,?,?,?,?,?,?)"

    // Nine placeholders, bound in the column order of createQuery. dueDate is bound as text, and
    // the due-date queries below compare it as text.
    protected override fun bind(statement: SQLiteStatement, entity: ReviewStateEntity) {
      statement.bindText(1, entity.wordbookId)
      statement.bindLong(2, entity.wordId.toLong())
      statement.bindLong(3, entity.level.toLong())
      statement.bindLong(4, entity.intervalDays.toLong())
      statement.bindText(5, entity.dueDate)
      statement.bindLong(6, entity.correctCount.toLong())
      statement.bindLong(7, entity.wrongCount.toLong())
      statement.bindLong(8, entity.lastAnsweredAt)
      // lastReviewLocalDate is the only nullable review-state column. A null value is stored as
      // SQL NULL, not as text.
      val _tmpLastReviewLocalDate: String? = entity.lastReviewLocalDate
      if (_tmpLastReviewLocalDate == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpLastReviewLocalDate)
      }
    }
  }

  /**
   * Used by insertWrongStates and upsertWrongState. All eight columns are written every time, so
   * an upsert with resolved false and a null reason and time wipes any earlier archive data for
   * that word.
   */
  private val __insertAdapterOfWrongStateEntity: EntityInsertAdapter<WrongStateEntity> = object :
      EntityInsertAdapter<WrongStateEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `wrong_states` (`wordbookId`,`wordId`,`wrongCount`,`firstWrongAt`,`lastWrongAt`,`resolved`,`resolutionReason`,`resolvedAt`) VALUES (?,?,?,?,?,?,?,?)"

    // resolved goes through the same 1/0 conversion as the other flags. The archive and unresolved
    // queries test it against exactly 1 and 0.
    protected override fun bind(statement: SQLiteStatement, entity: WrongStateEntity) {
      statement.bindText(1, entity.wordbookId)
      statement.bindLong(2, entity.wordId.toLong())
      statement.bindLong(3, entity.wrongCount.toLong())
      statement.bindLong(4, entity.firstWrongAt)
      statement.bindLong(5, entity.lastWrongAt)
      val _tmp: Int = if (entity.resolved) 1 else 0
      statement.bindLong(6, _tmp.toLong())
      val _tmpResolutionReason: String? = entity.resolutionReason
      if (_tmpResolutionReason == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpResolutionReason)
      }
      // resolutionReason and resolvedAt are bound as NULL when absent. allArchivedWrongWords lists
      // only rows where resolved is 1, the reason is MASTERED or TOO_EASY and resolvedAt is set. A
      // resolved row written with either of the last two left null therefore stays out of that
      // list.
      val _tmpResolvedAt: Long? = entity.resolvedAt
      if (_tmpResolvedAt == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, _tmpResolvedAt)
      }
    }
  }

  /**
   * A second study-event adapter, built from StudyEventIgnoreInsertAdapter and used only by
   * insertStudyEventIgnore. Its SQL and conflict handling belong to that class, not to the adapter
   * above.
   */
  private val studyEventIgnoreInsertAdapter: EntityInsertAdapter<StudyEventEntity> =
      StudyEventIgnoreInsertAdapter()

  /**
   * Each writer from here wraps one adapter call in a write transaction. The list versions write
   * every element inside that single transaction, and an empty list writes nothing.
   */
  public override suspend fun insertWordbook(wordbook: WordbookEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWordbookEntity.insert(_connection, wordbook)
  }

  public override suspend fun insertWords(words: List<WordEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWordEntity.insert(_connection, words)
  }

  /**
   * Events read back from allStudyEventsForBackup carry their stored eventIds. Writing them here
   * keeps those ids, because nullif only turns a 0 into NULL.
   */
  public override suspend fun insertStudyEvents(events: List<StudyEventEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfStudyEventEntity.insert(_connection, events)
  }

  public override suspend fun insertReviewStates(states: List<ReviewStateEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfReviewStateEntity.insert(_connection, states)
  }

  public override suspend fun insertWrongStates(states: List<WrongStateEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWrongStateEntity.insert(_connection, states)
  }

  /**
   * Same adapter and SQL as insertReviewStates, for a single row. The state is written whole,
   * replacing whatever row clashes with it.
   */
  public override suspend fun upsertReviewState(state: ReviewStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfReviewStateEntity.insert(_connection, state)
  }

  /**
   * Returns the Long that insertAndReturnId on the ignore adapter yields for this event. The call
   * runs inside a write transaction like the other inserts.
   */
  public override suspend fun insertStudyEventIgnore(event: StudyEventEntity): Long = performSuspending(__db, false, true) { _connection ->
    studyEventIgnoreInsertAdapter.insertAndReturnId(_connection, event)
  }

  /**
   * Same adapter as insertWrongStates. Every column of the stored row is replaced by the values in
   * state, including the resolution fields.
   */
  public override suspend fun upsertWrongState(state: WrongStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWrongStateEntity.insert(_connection, state)
  }

  /**
   * COUNT(*) without GROUP BY yields exactly one row even when no word matches. So step() returns
   * true and an unknown wordbookId gives 0; the else branch is only a fallback.
   */
  public override suspend fun countWords(wordbookId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM words WHERE wordbookId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the COUNT. It is read as a Long and narrowed with toInt(), which would
          // wrap only for counts beyond the Int range.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the same query and mapping as countWords. A change to one of them does not carry over to
   * the other or to wordCount.
   */
  public override suspend fun countWordsForMigration(wordbookId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM words WHERE wordbookId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts wordbook rows with this id. A result of 0 means no wordbook has this id.
   */
  public override suspend fun countWordbooks(wordbookId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM wordbooks WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every word across all wordbooks, ordered by wordbookId then wordId, so repeated
   * backups list rows in the same order.
   */
  public override suspend fun allWordsForBackup(): List<WordEntity> {
    val _sql: String = "SELECT * FROM words ORDER BY wordbookId, wordId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are located by name, so the column order of SELECT * does not matter. A renamed
        // or missing column throws here, before any row is read.
        val _columnIndexOfWordbookId: Int = getColumnIndexOrThrow(_stmt, "wordbookId")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "wordId")
        val _columnIndexOfSpelling: Int = getColumnIndexOrThrow(_stmt, "spelling")
        val _columnIndexOfPhonetic: Int = getColumnIndexOrThrow(_stmt, "phonetic")
        val _columnIndexOfMeaning: Int = getColumnIndexOrThrow(_stmt, "meaning")
        val _columnIndexOfExample: Int = getColumnIndexOrThrow(_stmt, "example")
        val _result: MutableList<WordEntity> = mutableListOf()
        // Loops until step() returns false, building one WordEntity per row. An empty table gives
        // an empty list, never null.
        while (_stmt.step()) {
          val _item: WordEntity
          val _tmpWordbookId: String
          _tmpWordbookId = _stmt.getText(_columnIndexOfWordbookId)
          val _tmpWordId: Int
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId).toInt()
          val _tmpSpelling: String
          _tmpSpelling = _stmt.getText(_columnIndexOfSpelling)
          // Nullable columns are checked with isNull before reading. A stored NULL phonetic or
          // example therefore comes back as null rather than as text.
          val _tmpPhonetic: String?
          if (_stmt.isNull(_columnIndexOfPhonetic)) {
            _tmpPhonetic = null
          } else {
            _tmpPhonetic = _stmt.getText(_columnIndexOfPhonetic)
          }
          val _tmpMeaning: String
          _tmpMeaning = _stmt.getText(_columnIndexOfMeaning)
          val _tmpExample: String?
          if (_stmt.isNull(_columnIndexOfExample)) {
            _tmpExample = null
          } else {
            _tmpExample = _stmt.getText(_columnIndexOfExample)
          }
          _item = WordEntity(_tmpWordbookId,_tmpWordId,_tmpSpelling,_tmpPhonetic,_tmpMeaning,_tmpExample)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every study event in eventId order. Each event keeps its stored eventId, so passing
   * the list back through insertStudyEvents keeps those ids.
   */
  public override suspend fun allStudyEventsForBackup(): List<StudyEventEntity> {
    val _sql: String = "SELECT * FROM study_events ORDER BY eventId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfAttemptId: Int = getColumnIndexOrThrow(_stmt, "attemptId")
        val _columnIndexOfWordbookId: Int = getColumnIndexOrThrow(_stmt, "wordbookId")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "wordId")
        val _columnIndexOfAnsweredAt: Int = getColumnIndexOrThrow(_stmt, "answeredAt")
        val _columnIndexOfIsCorrect: Int = getColumnIndexOrThrow(_stmt, "isCorrect")
        val _columnIndexOfIsNew: Int = getColumnIndexOrThrow(_stmt, "isNew")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _result: MutableList<StudyEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: StudyEventEntity
          val _tmpEventId: Long
          // eventId is read as stored, which is the value the insert adapter wrote, or the one the
          // database chose when nullif gave it NULL.
          _tmpEventId = _stmt.getLong(_columnIndexOfEventId)
          val _tmpAttemptId: String
          _tmpAttemptId = _stmt.getText(_columnIndexOfAttemptId)
          val _tmpWordbookId: String
          _tmpWordbookId = _stmt.getText(_columnIndexOfWordbookId)
          val _tmpWordId: Int
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId).toInt()
          val _tmpAnsweredAt: Long
          _tmpAnsweredAt = _stmt.getLong(_columnIndexOfAnsweredAt)
          val _tmpIsCorrect: Boolean
          val _tmp: Int
          // isCorrect and isNew come back as integers. Only 0 reads as false, and any other stored
          // value, not just 1, reads as true.
          _tmp = _stmt.getLong(_columnIndexOfIsCorrect).toInt()
          _tmpIsCorrect = _tmp != 0
          val _tmpIsNew: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsNew).toInt()
          _tmpIsNew = _tmp_1 != 0
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          _item = StudyEventEntity(_tmpEventId,_tmpAttemptId,_tmpWordbookId,_tmpWordId,_tmpAnsweredAt,_tmpIsCorrect,_tmpIsNew,_tmpMode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every review state in all wordbooks, ordered by wordbookId and wordId, whatever their
   * due dates.
   */
  public override suspend fun allReviewStatesForBackup(): List<ReviewStateEntity> {
    val _sql: String = "SELECT * FROM review_states ORDER BY wordbookId, wordId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfWordbookId: Int = getColumnIndexOrThrow(_stmt, "wordbookId")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "wordId")
        val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "intervalDays")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "dueDate")
        val _columnIndexOfCorrectCount: Int = getColumnIndexOrThrow(_stmt, "correctCount")
        val _columnIndexOfWrongCount: Int = getColumnIndexOrThrow(_stmt, "wrongCount")
        val _columnIndexOfLastAnsweredAt: Int = getColumnIndexOrThrow(_stmt, "lastAnsweredAt")
        val _columnIndexOfLastReviewLocalDate: Int = getColumnIndexOrThrow(_stmt,
            "lastReviewLocalDate")
        val _result: MutableList<ReviewStateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReviewStateEntity
          val _tmpWordbookId: String
          _tmpWordbookId = _stmt.getText(_columnIndexOfWordbookId)
          val _tmpWordId: Int
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId).toInt()
          val _tmpLevel: Int
          // level, intervalDays and the two counters are stored as 64-bit SQLite integers and
          // narrowed with toInt(). A value outside the Int range would wrap rather than fail.
          _tmpLevel = _stmt.getLong(_columnIndexOfLevel).toInt()
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpDueDate: String
          _tmpDueDate = _stmt.getText(_columnIndexOfDueDate)
          val _tmpCorrectCount: Int
          _tmpCorrectCount = _stmt.getLong(_columnIndexOfCorrectCount).toInt()
          val _tmpWrongCount: Int
          _tmpWrongCount = _stmt.getLong(_columnIndexOfWrongCount).toInt()
          val _tmpLastAnsweredAt: Long
          _tmpLastAnsweredAt = _stmt.getLong(_columnIndexOfLastAnsweredAt)
          // Only this column is nullable in review_states, so it alone gets an isNull check before
          // it is read.
          val _tmpLastReviewLocalDate: String?
          if (_stmt.isNull(_columnIndexOfLastReviewLocalDate)) {
            _tmpLastReviewLocalDate = null
          } else {
            _tmpLastReviewLocalDate = _stmt.getText(_columnIndexOfLastReviewLocalDate)
          }
          _item =
              ReviewStateEntity(_tmpWordbookId,_tmpWordId,_tmpLevel,_tmpIntervalDays,_tmpDueDate,_tmpCorrectCount,_tmpWrongCount,_tmpLastAnsweredAt,_tmpLastReviewLocalDate)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every wrong state, resolved and unresolved alike, ordered by wordbookId and wordId.
   * The resolution fields come back exactly as stored.
   */
  public override suspend fun allWrongStatesForBackup(): List<WrongStateEntity> {
    val _sql: String = "SELECT * FROM wrong_states ORDER BY wordbookId, wordId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfWordbookId: Int = getColumnIndexOrThrow(_stmt, "wordbookId")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "wordId")
        val _columnIndexOfWrongCount: Int = getColumnIndexOrThrow(_stmt, "wrongCount")
        val _columnIndexOfFirstWrongAt: Int = getColumnIndexOrThrow(_stmt, "firstWrongAt")
        val _columnIndexOfLastWrongAt: Int = getColumnIndexOrThrow(_stmt, "lastWrongAt")
        val _columnIndexOfResolved: Int = getColumnIndexOrThrow(_stmt, "resolved")
        val _columnIndexOfResolutionReason: Int = getColumnIndexOrThrow(_stmt, "resolutionReason")
        val _columnIndexOfResolvedAt: Int = getColumnIndexOrThrow(_stmt, "resolvedAt")
        val _result: MutableList<WrongStateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WrongStateEntity
          val _tmpWordbookId: String
          _tmpWordbookId = _stmt.getText(_columnIndexOfWordbookId)
          val _tmpWordId: Int
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId).toInt()
          val _tmpWrongCount: Int
          _tmpWrongCount = _stmt.getLong(_columnIndexOfWrongCount).toInt()
          val _tmpFirstWrongAt: Long
          _tmpFirstWrongAt = _stmt.getLong(_columnIndexOfFirstWrongAt)
          val _tmpLastWrongAt: Long
          _tmpLastWrongAt = _stmt.getLong(_columnIndexOfLastWrongAt)
          val _tmpResolved: Boolean
          val _tmp: Int
          // resolved follows the usual non-zero rule: 1 reads as true and 0 as false.
          _tmp = _stmt.getLong(_columnIndexOfResolved).toInt()
          _tmpResolved = _tmp != 0
          val _tmpResolutionReason: String?
          if (_stmt.isNull(_columnIndexOfResolutionReason)) {
            _tmpResolutionReason = null
          } else {
            _tmpResolutionReason = _stmt.getText(_columnIndexOfResolutionReason)
          }
          val _tmpResolvedAt: Long?
          if (_stmt.isNull(_columnIndexOfResolvedAt)) {
            _tmpResolvedAt = null
          } else {
            _tmpResolvedAt = _stmt.getLong(_columnIndexOfResolvedAt)
          }
          _item =
              WrongStateEntity(_tmpWordbookId,_tmpWordId,_tmpWrongCount,_tmpFirstWrongAt,_tmpLastWrongAt,_tmpResolved,_tmpResolutionReason,_tmpResolvedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds one row per word that has at least one study event, aggregated over all of that word's
   * events. answerCount is how many events it has, wrongCount how many have isCorrect = 0, and
   * lastAnsweredAt the newest answeredAt. Example: three events with isCorrect 1, 0, 1 and
   * answeredAt 10, 20, 30 give 3, 1, 30. Inner joins drop events whose word or wordbook row is
   * gone. Archived wordbooks are not filtered out.
   */
  public override suspend fun recentWordLearningFacts(limit: Int): List<WordLearningFact> {
    val _sql: String = """
        |
        |        SELECT w.wordbookId AS wordbookId, b.name AS wordbookName, w.wordId AS wordId,
        |               w.spelling AS spelling, w.meaning AS meaning,
        |               COUNT(e.eventId) AS answerCount,
        |               SUM(CASE WHEN e.isCorrect = 0 THEN 1 ELSE 0 END) AS wrongCount,
        |               MAX(e.answeredAt) AS lastAnsweredAt
        |        FROM study_events e
        |        JOIN words w ON w.wordbookId = e.wordbookId AND w.wordId = e.wordId
        |        JOIN wordbooks b ON b.id = w.wordbookId
        |        GROUP BY w.wordbookId, w.wordId
        |        ORDER BY lastAnsweredAt DESC
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // limit caps how many words come back, newest lastAnsweredAt first. In SQLite a LIMIT of 0
        // returns no rows and a negative LIMIT means no limit.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<WordLearningFact> = mutableListOf()
        while (_stmt.step()) {
          val _item: WordLearningFact
          val _tmpWordbookId: String
          // The eight columns are read by position 0 to 7, in the order of the SELECT list.
          // Reordering or adding a column in the SQL without changing these indexes puts values
          // into the wrong fields.
          _tmpWordbookId = _stmt.getText(0)
          val _tmpWordbookName: String
          _tmpWordbookName = _stmt.getText(1)
          val _tmpWordId: Int
          _tmpWordId = _stmt.getLong(2).toInt()
          val _tmpSpelling: String
          _tmpSpelling = _stmt.getText(3)
          val _tmpMeaning: String
          _tmpMeaning = _stmt.getText(4)
          val _tmpAnswerCount: Int
          // Every group holds at least one event, so the SUM behind wrongCount is never NULL here.
          // That is why this read has no COALESCE or null check.
          _tmpAnswerCount = _stmt.getLong(5).toInt()
          val _tmpWrongCount: Int
          _tmpWrongCount = _stmt.getLong(6).toInt()
          val _tmpLastAnsweredAt: Long
          _tmpLastAnsweredAt = _stmt.getLong(7)
          _item =
              WordLearningFact(_tmpWordbookId,_tmpWordbookName,_tmpWordId,_tmpSpelling,_tmpMeaning,_tmpAnswerCount,_tmpWrongCount,_tmpLastAnsweredAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same aggregation as recentWordLearningFacts, except HAVING keeps only words with at least one
   * wrong answer. A word answered wrong once long ago and right ever since still qualifies, ranked
   * by its overall last answer time.
   */
  public override suspend fun recentWrongAnswerFacts(limit: Int): List<WordLearningFact> {
    val _sql: String = """
        |
        |        SELECT w.wordbookId AS wordbookId, b.name AS wordbookName, w.wordId AS wordId,
        |               w.spelling AS spelling, w.meaning AS meaning,
        |               COUNT(e.eventId) AS answerCount,
        |               SUM(CASE WHEN e.isCorrect = 0 THEN 1 ELSE 0 END) AS wrongCount,
        |               MAX(e.answeredAt) AS lastAnsweredAt
        |        FROM study_events e
        |        JOIN words w ON w.wordbookId = e.wordbookId AND w.wordId = e.wordId
        |        JOIN wordbooks b ON b.id = w.wordbookId
        |        GROUP BY w.wordbookId, w.wordId
        |        HAVING SUM(CASE WHEN e.isCorrect = 0 THEN 1 ELSE 0 END) > 0
        |        ORDER BY lastAnsweredAt DESC
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<WordLearningFact> = mutableListOf()
        while (_stmt.step()) {
          val _item: WordLearningFact
          val _tmpWordbookId: String
          _tmpWordbookId = _stmt.getText(0)
          val _tmpWordbookName: String
          _tmpWordbookName = _stmt.getText(1)
          val _tmpWordId: Int
          _tmpWordId = _stmt.getLong(2).toInt()
          val _tmpSpelling: String
          _tmpSpelling = _stmt.getText(3)
          val _tmpMeaning: String
          _tmpMeaning = _stmt.getText(4)
          val _tmpAnswerCount: Int
          _tmpAnswerCount = _stmt.getLong(5).toInt()
          val _tmpWrongCount: Int
          _tmpWrongCount = _stmt.getLong(6).toInt()
          val _tmpLastAnsweredAt: Long
          _tmpLastAnsweredAt = _stmt.getLong(7)
          _item =
              WordLearningFact(_tmpWordbookId,_tmpWordbookName,_tmpWordId,_tmpSpelling,_tmpMeaning,_tmpAnswerCount,_tmpWrongCount,_tmpLastAnsweredAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists only wordbooks with archived = 0. Built-in ones come first, because builtIn DESC puts 1
   * before 0. Names then sort case-insensitively, so apple and Banana come out in that order
   * instead of Banana first. NOCASE folds only ASCII letters.
   */
  public override suspend fun allWordbooks(): List<WordbookEntity> {
    val _sql: String = "SELECT * FROM wordbooks WHERE archived = 0 ORDER BY builtIn DESC, name COLLATE NOCASE"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBuiltIn: Int = getColumnIndexOrThrow(_stmt, "builtIn")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfTaskEnabled: Int = getColumnIndexOrThrow(_stmt, "taskEnabled")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<WordbookEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WordbookEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBuiltIn: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBuiltIn).toInt()
          _tmpBuiltIn = _tmp != 0
          val _tmpArchived: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp_1 != 0
          val _tmpTaskEnabled: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfTaskEnabled).toInt()
          _tmpTaskEnabled = _tmp_2 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = WordbookEntity(_tmpId,_tmpName,_tmpBuiltIn,_tmpArchived,_tmpTaskEnabled,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Includes archived wordbooks. Active ones (archived 0) come first; within each group built-in
   * ones come before user ones, with names compared case-insensitively.
   */
  public override suspend fun allWordbooksIncludingArchived(): List<WordbookEntity> {
    val _sql: String = "SELECT * FROM wordbooks ORDER BY archived, builtIn DESC, name COLLATE NOCASE"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBuiltIn: Int = getColumnIndexOrThrow(_stmt, "builtIn")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfTaskEnabled: Int = getColumnIndexOrThrow(_stmt, "taskEnabled")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<WordbookEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WordbookEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBuiltIn: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBuiltIn).toInt()
          _tmpBuiltIn = _tmp != 0
          val _tmpArchived: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp_1 != 0
          val _tmpTaskEnabled: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfTaskEnabled).toInt()
          _tmpTaskEnabled = _tmp_2 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = WordbookEntity(_tmpId,_tmpName,_tmpBuiltIn,_tmpArchived,_tmpTaskEnabled,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses LIMIT 1 and a single step() check: an unknown id returns null, and only the first
   * matching row is read.
   */
  public override suspend fun wordbook(wordbookId: String): WordbookEntity? {
    val _sql: String = "SELECT * FROM wordbooks WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfBuiltIn: Int = getColumnIndexOrThrow(_stmt, "builtIn")
        val _columnIndexOfArchived: Int = getColumnIndexOrThrow(_stmt, "archived")
        val _columnIndexOfTaskEnabled: Int = getColumnIndexOrThrow(_stmt, "taskEnabled")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: WordbookEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpBuiltIn: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBuiltIn).toInt()
          _tmpBuiltIn = _tmp != 0
          val _tmpArchived: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfArchived).toInt()
          _tmpArchived = _tmp_1 != 0
          val _tmpTaskEnabled: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfTaskEnabled).toInt()
          _tmpTaskEnabled = _tmp_2 != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = WordbookEntity(_tmpId,_tmpName,_tmpBuiltIn,_tmpArchived,_tmpTaskEnabled,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query as countWords and countWordsForMigration, with identical behaviour for an unknown
   * wordbookId: the result is 0.
   */
  public override suspend fun wordCount(wordbookId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM words WHERE wordbookId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one more than the highest wordId in the wordbook. An empty or unknown wordbook returns
   * 1, because COALESCE turns the NULL MAX into 0. Example: existing wordIds 1, 2 and 5 give 6,
   * and gaps are never reused. This is only a read, so the number is taken only once a word with
   * it is written.
   */
  public override suspend fun nextWordId(wordbookId: String): Int {
    val _sql: String = "SELECT COALESCE(MAX(wordId), 0) + 1 FROM words WHERE wordbookId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COLLATE NOCASE after the second placeholder makes only the spelling test case-insensitive for
   * ASCII letters, so Apple and apple count as the same spelling. The wordbookId match stays
   * case-sensitive. A result above 0 means the spelling is already present.
   */
  public override suspend fun countSpelling(wordbookId: String, spelling: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM words WHERE wordbookId = ? AND spelling = ? COLLATE NOCASE"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 2
        _stmt.bindText(_argIndex, spelling)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts review_states rows for the wordbook. A word is counted once it has a review state,
   * whatever its level or due date.
   */
  public override suspend fun learnedWordCount(wordbookId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM review_states WHERE wordbookId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * resolved = 0 leaves out every archived wrong state, whatever its reason. Wrong states whose
   * word row is missing are still counted, since there is no join.
   */
  public override suspend fun unresolvedWrongCount(wordbookId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM wrong_states WHERE wordbookId = ? AND resolved = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * dueDate and today are compared as text. The count follows calendar order only when both values
   * use the same zero-padded, year-first layout. A state due exactly today is counted because of
   * the <=.
   */
  public override suspend fun dueReviewCount(wordbookId: String, today: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM review_states WHERE wordbookId = ? AND dueDate <= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 2
        _stmt.bindText(_argIndex, today)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the words of one wordbook in wordId order. An unknown wordbookId gives an empty list.
   */
  public override suspend fun allWords(wordbookId: String): List<WordEntity> {
    val _sql: String = "SELECT * FROM words WHERE wordbookId = ? ORDER BY wordId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        val _columnIndexOfWordbookId: Int = getColumnIndexOrThrow(_stmt, "wordbookId")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "wordId")
        val _columnIndexOfSpelling: Int = getColumnIndexOrThrow(_stmt, "spelling")
        val _columnIndexOfPhonetic: Int = getColumnIndexOrThrow(_stmt, "phonetic")
        val _columnIndexOfMeaning: Int = getColumnIndexOrThrow(_stmt, "meaning")
        val _columnIndexOfExample: Int = getColumnIndexOrThrow(_stmt, "example")
        val _result: MutableList<WordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WordEntity
          val _tmpWordbookId: String
          _tmpWordbookId = _stmt.getText(_columnIndexOfWordbookId)
          val _tmpWordId: Int
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId).toInt()
          val _tmpSpelling: String
          _tmpSpelling = _stmt.getText(_columnIndexOfSpelling)
          val _tmpPhonetic: String?
          if (_stmt.isNull(_columnIndexOfPhonetic)) {
            _tmpPhonetic = null
          } else {
            _tmpPhonetic = _stmt.getText(_columnIndexOfPhonetic)
          }
          val _tmpMeaning: String
          _tmpMeaning = _stmt.getText(_columnIndexOfMeaning)
          val _tmpExample: String?
          if (_stmt.isNull(_columnIndexOfExample)) {
            _tmpExample = null
          } else {
            _tmpExample = _stmt.getText(_columnIndexOfExample)
          }
          _item = WordEntity(_tmpWordbookId,_tmpWordId,_tmpSpelling,_tmpPhonetic,_tmpMeaning,_tmpExample)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The LEFT JOIN keeps every word of the wordbook, and r.wordId IS NULL keeps only words with no
   * review_states row. Once upsertReviewState writes a row for a word, that word leaves this list.
   * After clearReviewStates, every word is back in it.
   */
  public override suspend fun newEligibleWords(wordbookId: String): List<WordEntity> {
    val _sql: String = """
        |
        |        SELECT w.* FROM words w
        |        LEFT JOIN review_states r ON w.wordbookId = r.wordbookId AND w.wordId = r.wordId
        |        WHERE w.wordbookId = ? AND r.wordId IS NULL
        |        ORDER BY w.wordId
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        val _columnIndexOfWordbookId: Int = getColumnIndexOrThrow(_stmt, "wordbookId")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "wordId")
        val _columnIndexOfSpelling: Int = getColumnIndexOrThrow(_stmt, "spelling")
        val _columnIndexOfPhonetic: Int = getColumnIndexOrThrow(_stmt, "phonetic")
        val _columnIndexOfMeaning: Int = getColumnIndexOrThrow(_stmt, "meaning")
        val _columnIndexOfExample: Int = getColumnIndexOrThrow(_stmt, "example")
        val _result: MutableList<WordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WordEntity
          val _tmpWordbookId: String
          _tmpWordbookId = _stmt.getText(_columnIndexOfWordbookId)
          val _tmpWordId: Int
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId).toInt()
          val _tmpSpelling: String
          _tmpSpelling = _stmt.getText(_columnIndexOfSpelling)
          val _tmpPhonetic: String?
          if (_stmt.isNull(_columnIndexOfPhonetic)) {
            _tmpPhonetic = null
          } else {
            _tmpPhonetic = _stmt.getText(_columnIndexOfPhonetic)
          }
          val _tmpMeaning: String
          _tmpMeaning = _stmt.getText(_columnIndexOfMeaning)
          val _tmpExample: String?
          if (_stmt.isNull(_columnIndexOfExample)) {
            _tmpExample = null
          } else {
            _tmpExample = _stmt.getText(_columnIndexOfExample)
          }
          _item = WordEntity(_tmpWordbookId,_tmpWordId,_tmpSpelling,_tmpPhonetic,_tmpMeaning,_tmpExample)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The inner join returns only words that have a review state due on or before today. Results run
   * earliest dueDate first, then least recently answered, then lowest wordId, so the order is
   * stable when dates and times are equal.
   */
  public override suspend fun dueReviewWords(wordbookId: String, today: String): List<WordEntity> {
    val _sql: String = """
        |
        |        SELECT w.* FROM words w
        |        JOIN review_states r ON w.wordbookId = r.wordbookId AND w.wordId = r.wordId
        |        WHERE w.wordbookId = ? AND r.dueDate <= ?
        |        ORDER BY r.dueDate, r.lastAnsweredAt, w.wordId
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 2
        _stmt.bindText(_argIndex, today)
        val _columnIndexOfWordbookId: Int = getColumnIndexOrThrow(_stmt, "wordbookId")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "wordId")
        val _columnIndexOfSpelling: Int = getColumnIndexOrThrow(_stmt, "spelling")
        val _columnIndexOfPhonetic: Int = getColumnIndexOrThrow(_stmt, "phonetic")
        val _columnIndexOfMeaning: Int = getColumnIndexOrThrow(_stmt, "meaning")
        val _columnIndexOfExample: Int = getColumnIndexOrThrow(_stmt, "example")
        val _result: MutableList<WordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WordEntity
          val _tmpWordbookId: String
          _tmpWordbookId = _stmt.getText(_columnIndexOfWordbookId)
          val _tmpWordId: Int
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId).toInt()
          val _tmpSpelling: String
          _tmpSpelling = _stmt.getText(_columnIndexOfSpelling)
          val _tmpPhonetic: String?
          if (_stmt.isNull(_columnIndexOfPhonetic)) {
            _tmpPhonetic = null
          } else {
            _tmpPhonetic = _stmt.getText(_columnIndexOfPhonetic)
          }
          val _tmpMeaning: String
          _tmpMeaning = _stmt.getText(_columnIndexOfMeaning)
          val _tmpExample: String?
          if (_stmt.isNull(_columnIndexOfExample)) {
            _tmpExample = null
          } else {
            _tmpExample = _stmt.getText(_columnIndexOfExample)
          }
          _item = WordEntity(_tmpWordbookId,_tmpWordId,_tmpSpelling,_tmpPhonetic,_tmpMeaning,_tmpExample)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Joins words to their unresolved wrong_states rows and returns up to limit words, most recent
   * lastWrongAt first. A wrong state whose word row is missing is left out. The filter on
   * x.wordbookId equals filtering on w.wordbookId through the join.
   */
  public override suspend fun unresolvedWrongEntities(wordbookId: String, limit: Int): List<WordEntity> {
    val _sql: String = """
        |
        |        SELECT w.* FROM words w
        |        JOIN wrong_states x ON w.wordbookId = x.wordbookId AND w.wordId = x.wordId
        |        WHERE x.wordbookId = ? AND x.resolved = 0
        |        ORDER BY x.lastWrongAt DESC
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfWordbookId: Int = getColumnIndexOrThrow(_stmt, "wordbookId")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "wordId")
        val _columnIndexOfSpelling: Int = getColumnIndexOrThrow(_stmt, "spelling")
        val _columnIndexOfPhonetic: Int = getColumnIndexOrThrow(_stmt, "phonetic")
        val _columnIndexOfMeaning: Int = getColumnIndexOrThrow(_stmt, "meaning")
        val _columnIndexOfExample: Int = getColumnIndexOrThrow(_stmt, "example")
        val _result: MutableList<WordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WordEntity
          val _tmpWordbookId: String
          _tmpWordbookId = _stmt.getText(_columnIndexOfWordbookId)
          val _tmpWordId: Int
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId).toInt()
          val _tmpSpelling: String
          _tmpSpelling = _stmt.getText(_columnIndexOfSpelling)
          val _tmpPhonetic: String?
          if (_stmt.isNull(_columnIndexOfPhonetic)) {
            _tmpPhonetic = null
          } else {
            _tmpPhonetic = _stmt.getText(_columnIndexOfPhonetic)
          }
          val _tmpMeaning: String
          _tmpMeaning = _stmt.getText(_columnIndexOfMeaning)
          val _tmpExample: String?
          if (_stmt.isNull(_columnIndexOfExample)) {
            _tmpExample = null
          } else {
            _tmpExample = _stmt.getText(_columnIndexOfExample)
          }
          _item = WordEntity(_tmpWordbookId,_tmpWordId,_tmpSpelling,_tmpPhonetic,_tmpMeaning,_tmpExample)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The window on lastWrongAt is half-open: start is included and end is excluded. With start 100
   * and end 200, a lastWrongAt of 100 is returned and one of 200 is not, so back-to-back windows
   * never return the same word twice. Unlike unresolvedWrongEntities, results run oldest first,
   * with wordId breaking ties.
   */
  public override suspend fun unresolvedWrongEntitiesBetween(
    wordbookId: String,
    start: Long,
    end: Long,
    limit: Int,
  ): List<WordEntity> {
    val _sql: String = """
        |
        |        SELECT w.* FROM words w
        |        JOIN wrong_states x ON w.wordbookId = x.wordbookId AND w.wordId = x.wordId
        |        WHERE x.wordbookId = ?
        |          AND x.resolved = 0
        |          AND x.lastWrongAt >= ?
        |          AND x.lastWrongAt < ?
        |        ORDER BY x.lastWrongAt, w.wordId
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders are bound in the order they appear in the SQL: wordbookId, start, end, then
        // limit.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, start)
        _argIndex = 3
        _stmt.bindLong(_argIndex, end)
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfWordbookId: Int = getColumnIndexOrThrow(_stmt, "wordbookId")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "wordId")
        val _columnIndexOfSpelling: Int = getColumnIndexOrThrow(_stmt, "spelling")
        val _columnIndexOfPhonetic: Int = getColumnIndexOrThrow(_stmt, "phonetic")
        val _columnIndexOfMeaning: Int = getColumnIndexOrThrow(_stmt, "meaning")
        val _columnIndexOfExample: Int = getColumnIndexOrThrow(_stmt, "example")
        val _result: MutableList<WordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WordEntity
          val _tmpWordbookId: String
          _tmpWordbookId = _stmt.getText(_columnIndexOfWordbookId)
          val _tmpWordId: Int
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId).toInt()
          val _tmpSpelling: String
          _tmpSpelling = _stmt.getText(_columnIndexOfSpelling)
          val _tmpPhonetic: String?
          if (_stmt.isNull(_columnIndexOfPhonetic)) {
            _tmpPhonetic = null
          } else {
            _tmpPhonetic = _stmt.getText(_columnIndexOfPhonetic)
          }
          val _tmpMeaning: String
          _tmpMeaning = _stmt.getText(_columnIndexOfMeaning)
          val _tmpExample: String?
          if (_stmt.isNull(_columnIndexOfExample)) {
            _tmpExample = null
          } else {
            _tmpExample = _stmt.getText(_columnIndexOfExample)
          }
          _item = WordEntity(_tmpWordbookId,_tmpWordId,_tmpSpelling,_tmpPhonetic,_tmpMeaning,_tmpExample)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the review state of one word, or null when the word has none. Words in that null case
   * are the ones newEligibleWords returns.
   */
  public override suspend fun reviewState(wordbookId: String, wordId: Int): ReviewStateEntity? {
    val _sql: String = "SELECT * FROM review_states WHERE wordbookId = ? AND wordId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, wordId.toLong())
        val _columnIndexOfWordbookId: Int = getColumnIndexOrThrow(_stmt, "wordbookId")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "wordId")
        val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "intervalDays")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "dueDate")
        val _columnIndexOfCorrectCount: Int = getColumnIndexOrThrow(_stmt, "correctCount")
        val _columnIndexOfWrongCount: Int = getColumnIndexOrThrow(_stmt, "wrongCount")
        val _columnIndexOfLastAnsweredAt: Int = getColumnIndexOrThrow(_stmt, "lastAnsweredAt")
        val _columnIndexOfLastReviewLocalDate: Int = getColumnIndexOrThrow(_stmt,
            "lastReviewLocalDate")
        val _result: ReviewStateEntity?
        if (_stmt.step()) {
          val _tmpWordbookId: String
          _tmpWordbookId = _stmt.getText(_columnIndexOfWordbookId)
          val _tmpWordId: Int
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId).toInt()
          val _tmpLevel: Int
          _tmpLevel = _stmt.getLong(_columnIndexOfLevel).toInt()
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          val _tmpDueDate: String
          _tmpDueDate = _stmt.getText(_columnIndexOfDueDate)
          val _tmpCorrectCount: Int
          _tmpCorrectCount = _stmt.getLong(_columnIndexOfCorrectCount).toInt()
          val _tmpWrongCount: Int
          _tmpWrongCount = _stmt.getLong(_columnIndexOfWrongCount).toInt()
          val _tmpLastAnsweredAt: Long
          _tmpLastAnsweredAt = _stmt.getLong(_columnIndexOfLastAnsweredAt)
          val _tmpLastReviewLocalDate: String?
          if (_stmt.isNull(_columnIndexOfLastReviewLocalDate)) {
            _tmpLastReviewLocalDate = null
          } else {
            _tmpLastReviewLocalDate = _stmt.getText(_columnIndexOfLastReviewLocalDate)
          }
          _result =
              ReviewStateEntity(_tmpWordbookId,_tmpWordId,_tmpLevel,_tmpIntervalDays,_tmpDueDate,_tmpCorrectCount,_tmpWrongCount,_tmpLastAnsweredAt,_tmpLastReviewLocalDate)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the wrong state of one word, or null when there is none. Resolved rows are returned
   * too, with resolved true and their reason and time.
   */
  public override suspend fun wrongState(wordbookId: String, wordId: Int): WrongStateEntity? {
    val _sql: String = "SELECT * FROM wrong_states WHERE wordbookId = ? AND wordId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, wordId.toLong())
        val _columnIndexOfWordbookId: Int = getColumnIndexOrThrow(_stmt, "wordbookId")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "wordId")
        val _columnIndexOfWrongCount: Int = getColumnIndexOrThrow(_stmt, "wrongCount")
        val _columnIndexOfFirstWrongAt: Int = getColumnIndexOrThrow(_stmt, "firstWrongAt")
        val _columnIndexOfLastWrongAt: Int = getColumnIndexOrThrow(_stmt, "lastWrongAt")
        val _columnIndexOfResolved: Int = getColumnIndexOrThrow(_stmt, "resolved")
        val _columnIndexOfResolutionReason: Int = getColumnIndexOrThrow(_stmt, "resolutionReason")
        val _columnIndexOfResolvedAt: Int = getColumnIndexOrThrow(_stmt, "resolvedAt")
        val _result: WrongStateEntity?
        if (_stmt.step()) {
          val _tmpWordbookId: String
          _tmpWordbookId = _stmt.getText(_columnIndexOfWordbookId)
          val _tmpWordId: Int
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId).toInt()
          val _tmpWrongCount: Int
          _tmpWrongCount = _stmt.getLong(_columnIndexOfWrongCount).toInt()
          val _tmpFirstWrongAt: Long
          _tmpFirstWrongAt = _stmt.getLong(_columnIndexOfFirstWrongAt)
          val _tmpLastWrongAt: Long
          _tmpLastWrongAt = _stmt.getLong(_columnIndexOfLastWrongAt)
          val _tmpResolved: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfResolved).toInt()
          _tmpResolved = _tmp != 0
          val _tmpResolutionReason: String?
          if (_stmt.isNull(_columnIndexOfResolutionReason)) {
            _tmpResolutionReason = null
          } else {
            _tmpResolutionReason = _stmt.getText(_columnIndexOfResolutionReason)
          }
          val _tmpResolvedAt: Long?
          if (_stmt.isNull(_columnIndexOfResolvedAt)) {
            _tmpResolvedAt = null
          } else {
            _tmpResolvedAt = _stmt.getLong(_columnIndexOfResolvedAt)
          }
          _result =
              WrongStateEntity(_tmpWordbookId,_tmpWordId,_tmpWrongCount,_tmpFirstWrongAt,_tmpLastWrongAt,_tmpResolved,_tmpResolutionReason,_tmpResolvedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rows combine columns from three tables and are read by position 0 to 6, matching the SELECT
   * order. Only unresolved wrong states whose word and wordbook rows both exist appear, newest
   * wrong first. The name comes from the join, so a title changed through renameWordbookTitle
   * shows on the next call.
   */
  public override suspend fun unresolvedWrongWords(wordbookId: String): List<WordWithWrong> {
    val _sql: String = """
        |
        |        SELECT w.wordbookId, b.name AS wordbookName, w.wordId, w.spelling, w.meaning,
        |               x.wrongCount, x.lastWrongAt
        |        FROM wrong_states x
        |        JOIN words w ON w.wordbookId = x.wordbookId AND w.wordId = x.wordId
        |        JOIN wordbooks b ON b.id = w.wordbookId
        |        WHERE x.wordbookId = ? AND x.resolved = 0
        |        ORDER BY x.lastWrongAt DESC
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        val _result: MutableList<WordWithWrong> = mutableListOf()
        while (_stmt.step()) {
          val _item: WordWithWrong
          val _tmpWordbookId: String
          _tmpWordbookId = _stmt.getText(0)
          val _tmpWordbookName: String
          _tmpWordbookName = _stmt.getText(1)
          val _tmpWordId: Int
          _tmpWordId = _stmt.getLong(2).toInt()
          val _tmpSpelling: String
          _tmpSpelling = _stmt.getText(3)
          val _tmpMeaning: String
          _tmpMeaning = _stmt.getText(4)
          val _tmpWrongCount: Int
          _tmpWrongCount = _stmt.getLong(5).toInt()
          val _tmpLastWrongAt: Long
          _tmpLastWrongAt = _stmt.getLong(6)
          _item =
              WordWithWrong(_tmpWordbookId,_tmpWordbookName,_tmpWordId,_tmpSpelling,_tmpMeaning,_tmpWrongCount,_tmpLastWrongAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and mapping as unresolvedWrongWords, returned as a cold Flow. createFlow runs the
   * query when the Flow is collected and again after writes to the listed tables, emitting a fresh
   * list each time. The false argument means each run is not wrapped in a transaction.
   */
  public override fun unresolvedWrongWordsFlow(wordbookId: String): Flow<List<WordWithWrong>> {
    val _sql: String = """
        |
        |        SELECT w.wordbookId, b.name AS wordbookName, w.wordId, w.spelling, w.meaning,
        |               x.wrongCount, x.lastWrongAt
        |        FROM wrong_states x
        |        JOIN words w ON w.wordbookId = x.wordbookId AND w.wordId = x.wordId
        |        JOIN wordbooks b ON b.id = w.wordbookId
        |        WHERE x.wordbookId = ? AND x.resolved = 0
        |        ORDER BY x.lastWrongAt DESC
        |    
        """.trimMargin()
    // The array must name every table the SQL reads. Writes to other tables, such as review_states
    // or study_events, trigger no new emission, and a table added to the joins but not to this
    // array would not either.
    return createFlow(__db, false, arrayOf("wrong_states", "words", "wordbooks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        val _result: MutableList<WordWithWrong> = mutableListOf()
        while (_stmt.step()) {
          val _item: WordWithWrong
          val _tmpWordbookId: String
          _tmpWordbookId = _stmt.getText(0)
          val _tmpWordbookName: String
          _tmpWordbookName = _stmt.getText(1)
          val _tmpWordId: Int
          _tmpWordId = _stmt.getLong(2).toInt()
          val _tmpSpelling: String
          _tmpSpelling = _stmt.getText(3)
          val _tmpMeaning: String
          _tmpMeaning = _stmt.getText(4)
          val _tmpWrongCount: Int
          _tmpWrongCount = _stmt.getLong(5).toInt()
          val _tmpLastWrongAt: Long
          _tmpLastWrongAt = _stmt.getLong(6)
          _item =
              WordWithWrong(_tmpWordbookId,_tmpWordbookName,_tmpWordId,_tmpSpelling,_tmpMeaning,_tmpWrongCount,_tmpLastWrongAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same projection and ordering as unresolvedWrongWords, but across all wordbooks, so no argument
   * is bound.
   */
  public override suspend fun allUnresolvedWrongWords(): List<WordWithWrong> {
    val _sql: String = """
        |
        |        SELECT w.wordbookId, b.name AS wordbookName, w.wordId, w.spelling, w.meaning,
        |               x.wrongCount, x.lastWrongAt
        |        FROM wrong_states x
        |        JOIN words w ON w.wordbookId = x.wordbookId AND w.wordId = x.wordId
        |        JOIN wordbooks b ON b.id = w.wordbookId
        |        WHERE x.resolved = 0
        |        ORDER BY x.lastWrongAt DESC
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<WordWithWrong> = mutableListOf()
        while (_stmt.step()) {
          val _item: WordWithWrong
          val _tmpWordbookId: String
          _tmpWordbookId = _stmt.getText(0)
          val _tmpWordbookName: String
          _tmpWordbookName = _stmt.getText(1)
          val _tmpWordId: Int
          _tmpWordId = _stmt.getLong(2).toInt()
          val _tmpSpelling: String
          _tmpSpelling = _stmt.getText(3)
          val _tmpMeaning: String
          _tmpMeaning = _stmt.getText(4)
          val _tmpWrongCount: Int
          _tmpWrongCount = _stmt.getLong(5).toInt()
          val _tmpLastWrongAt: Long
          _tmpLastWrongAt = _stmt.getLong(6)
          _item =
              WordWithWrong(_tmpWordbookId,_tmpWordbookName,_tmpWordId,_tmpSpelling,_tmpMeaning,_tmpWrongCount,_tmpLastWrongAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists words whose wrong state was archived: resolved = 1, reason MASTERED or TOO_EASY and a
   * resolvedAt time, newest resolution first. Resolved rows with any other reason, CORRECTED
   * included, are left out.
   */
  public override suspend fun allArchivedWrongWords(): List<ArchivedWrongWord> {
    val _sql: String = """
        |
        |        SELECT w.wordbookId, b.name AS wordbookName, w.wordId, w.spelling, w.meaning,
        |               x.wrongCount, x.lastWrongAt, x.resolutionReason, x.resolvedAt
        |        FROM wrong_states x
        |        JOIN words w ON w.wordbookId = x.wordbookId AND w.wordId = x.wordId
        |        JOIN wordbooks b ON b.id = w.wordbookId
        |        WHERE x.resolved = 1
        |          AND x.resolutionReason IN ('MASTERED', 'TOO_EASY')
        |          AND x.resolvedAt IS NOT NULL
        |        ORDER BY x.resolvedAt DESC
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<ArchivedWrongWord> = mutableListOf()
        while (_stmt.step()) {
          val _item: ArchivedWrongWord
          val _tmpWordbookId: String
          _tmpWordbookId = _stmt.getText(0)
          val _tmpWordbookName: String
          _tmpWordbookName = _stmt.getText(1)
          val _tmpWordId: Int
          _tmpWordId = _stmt.getLong(2).toInt()
          val _tmpSpelling: String
          _tmpSpelling = _stmt.getText(3)
          val _tmpMeaning: String
          _tmpMeaning = _stmt.getText(4)
          val _tmpWrongCount: Int
          _tmpWrongCount = _stmt.getLong(5).toInt()
          val _tmpLastWrongAt: Long
          _tmpLastWrongAt = _stmt.getLong(6)
          val _tmpResolutionReason: String
          // resolutionReason and resolvedAt are read without isNull checks because the WHERE
          // clause keeps only rows where both are non-null. Loosening that clause would need null
          // handling here.
          _tmpResolutionReason = _stmt.getText(7)
          val _tmpResolvedAt: Long
          _tmpResolvedAt = _stmt.getLong(8)
          _item =
              ArchivedWrongWord(_tmpWordbookId,_tmpWordbookName,_tmpWordId,_tmpSpelling,_tmpMeaning,_tmpWrongCount,_tmpLastWrongAt,_tmpResolutionReason,_tmpResolvedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Aggregates study events with answeredAt in the half-open range [start, end). correct counts
   * isCorrect = 1, wrong counts isCorrect = 0 and newAnswers counts isNew = 1. Example: events
   * with isCorrect 1, 1, 0 and isNew 1, 0, 0 give 3, 2, 1, 1. With no events in range, COUNT is 0
   * and COALESCE turns each NULL SUM into 0.
   */
  public override suspend fun countsBetween(start: Long, end: Long): StudyCountsRow {
    val _sql: String = """
        |
        |        SELECT
        |            COUNT(*) AS answers,
        |            COALESCE(SUM(CASE WHEN isCorrect = 1 THEN 1 ELSE 0 END), 0) AS correct,
        |            COALESCE(SUM(CASE WHEN isCorrect = 0 THEN 1 ELSE 0 END), 0) AS wrong,
        |            COALESCE(SUM(CASE WHEN isNew = 1 THEN 1 ELSE 0 END), 0) AS newAnswers
        |        FROM study_events
        |        WHERE answeredAt >= ? AND answeredAt < ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, end)
        val _result: StudyCountsRow
        if (_stmt.step()) {
          val _tmpAnswers: Int
          _tmpAnswers = _stmt.getLong(0).toInt()
          val _tmpCorrect: Int
          _tmpCorrect = _stmt.getLong(1).toInt()
          val _tmpWrong: Int
          _tmpWrong = _stmt.getLong(2).toInt()
          val _tmpNewAnswers: Int
          _tmpNewAnswers = _stmt.getLong(3).toInt()
          _result = StudyCountsRow(_tmpAnswers,_tmpCorrect,_tmpWrong,_tmpNewAnswers)
        } else {
          // An aggregate query with no GROUP BY returns one row even for an empty range, so this
          // query does not reach this branch. It throws rather than invent a row.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'io.torvoza.app.`data`.db.StudyCountsRow'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same half-open range as countsBetween, so both see the same events. Events with equal
   * answeredAt are ordered by eventId.
   */
  public override suspend fun eventsBetween(start: Long, end: Long): List<StudyEventEntity> {
    val _sql: String = "SELECT * FROM study_events WHERE answeredAt >= ? AND answeredAt < ? ORDER BY answeredAt, eventId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, end)
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfAttemptId: Int = getColumnIndexOrThrow(_stmt, "attemptId")
        val _columnIndexOfWordbookId: Int = getColumnIndexOrThrow(_stmt, "wordbookId")
        val _columnIndexOfWordId: Int = getColumnIndexOrThrow(_stmt, "wordId")
        val _columnIndexOfAnsweredAt: Int = getColumnIndexOrThrow(_stmt, "answeredAt")
        val _columnIndexOfIsCorrect: Int = getColumnIndexOrThrow(_stmt, "isCorrect")
        val _columnIndexOfIsNew: Int = getColumnIndexOrThrow(_stmt, "isNew")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _result: MutableList<StudyEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: StudyEventEntity
          val _tmpEventId: Long
          _tmpEventId = _stmt.getLong(_columnIndexOfEventId)
          val _tmpAttemptId: String
          _tmpAttemptId = _stmt.getText(_columnIndexOfAttemptId)
          val _tmpWordbookId: String
          _tmpWordbookId = _stmt.getText(_columnIndexOfWordbookId)
          val _tmpWordId: Int
          _tmpWordId = _stmt.getLong(_columnIndexOfWordId).toInt()
          val _tmpAnsweredAt: Long
          _tmpAnsweredAt = _stmt.getLong(_columnIndexOfAnsweredAt)
          val _tmpIsCorrect: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCorrect).toInt()
          _tmpIsCorrect = _tmp != 0
          val _tmpIsNew: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsNew).toInt()
          _tmpIsNew = _tmp_1 != 0
          val _tmpMode: String
          _tmpMode = _stmt.getText(_columnIndexOfMode)
          _item = StudyEventEntity(_tmpEventId,_tmpAttemptId,_tmpWordbookId,_tmpWordId,_tmpAnsweredAt,_tmpIsCorrect,_tmpIsNew,_tmpMode)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts events in every wordbook and every mode. The result is 0 after clearStudyEvents.
   */
  public override suspend fun studyEventCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM study_events"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * mode is matched exactly, case included, because no collation is given. Both wordbookId and
   * mode must match.
   */
  public override suspend fun studyEventCountByMode(wordbookId: String, mode: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM study_events WHERE wordbookId = ? AND mode = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, wordbookId)
        _argIndex = 2
        _stmt.bindText(_argIndex, mode)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves every word from fromId to toId by rewriting wordbookId. The five rename methods each
   * change one table in their own transaction, so keeping all tables on the same id takes a call
   * for each. An unknown fromId changes nothing.
   */
  public override suspend fun renameWordsWordbook(fromId: String, toId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE words SET wordbookId = ? WHERE wordbookId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, toId)
      _argIndex = 2
      _stmt.bindText(_argIndex, fromId)
      // step() runs the UPDATE. The Unit return gives the caller no row count.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Study events move to toId with their eventIds, answers and modes unchanged.
   */
  public override suspend fun renameStudyEventsWordbook(fromId: String, toId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE study_events SET wordbookId = ? WHERE wordbookId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, toId)
      _argIndex = 2
      _stmt.bindText(_argIndex, fromId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Review states move to toId with their levels, intervals and due dates unchanged.
   */
  public override suspend fun renameReviewStatesWordbook(fromId: String, toId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE review_states SET wordbookId = ? WHERE wordbookId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, toId)
      _argIndex = 2
      _stmt.bindText(_argIndex, fromId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Wrong states move to toId with their counts and resolution fields unchanged.
   */
  public override suspend fun renameWrongStatesWordbook(fromId: String, toId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE wrong_states SET wordbookId = ? WHERE wordbookId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, toId)
      _argIndex = 2
      _stmt.bindText(_argIndex, fromId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Changes the id of the wordbook row itself. The fact and wrong-word queries join b.id to
   * w.wordbookId, so words still under fromId drop out of those results until they are moved too.
   */
  public override suspend fun renameWordbook(fromId: String, toId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE wordbooks SET id = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, toId)
      _argIndex = 2
      _stmt.bindText(_argIndex, fromId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Puts every wrong state archived with reason CORRECTED back to unresolved, clearing its reason
   * and time. Returns how many rows changed. Example: two CORRECTED rows and one MASTERED row give
   * 2, and only the MASTERED one stays in allArchivedWrongWords.
   */
  public override suspend fun reopenLegacyCorrectedWrongStates(): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE wrong_states
        |        SET resolved = 0, resolutionReason = NULL, resolvedAt = NULL
        |        WHERE resolved = 1 AND resolutionReason = 'CORRECTED'
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
      // getTotalChangedRows reads the change count of the latest statement on this connection. It
      // must run right after step() and before any other write there, and it becomes the method's
      // Int result.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every wrong state in all wordbooks. Each of the five clear methods is a separate call
   * in its own transaction, and each statement names only its own table.
   */
  public override suspend fun clearWrongStates(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM wrong_states"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties review_states for all wordbooks. newEligibleWords then returns every word again, since
   * no word has a review state.
   */
  public override suspend fun clearReviewStates(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM review_states"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties study_events. studyEventCount and countsBetween then report 0.
   */
  public override suspend fun clearStudyEvents(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM study_events"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties words. The joined queries then return nothing even where state rows remain, because
   * their inner joins need a matching word.
   */
  public override suspend fun clearWords(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM words"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties wordbooks, built-in ones included, which deleteUserWordbook never touches.
   */
  public override suspend fun clearWordbooks(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM wordbooks"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * builtIn = 0 in the WHERE keeps built-in wordbooks from being renamed. For one of those the
   * UPDATE matches no row and the call still returns normally, with no signal to the caller.
   */
  public override suspend fun renameWordbookTitle(wordbookId: String, name: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE wordbooks SET name = ? WHERE id = ? AND builtIn = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, name)
      _argIndex = 2
      _stmt.bindText(_argIndex, wordbookId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Unlike renaming, archiving and deleting, this has no builtIn guard, so built-in wordbooks can
   * have taskEnabled switched too. The Boolean is stored as 1 or 0.
   */
  public override suspend fun setWordbookTaskEnabled(wordbookId: String, enabled: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE wordbooks SET taskEnabled = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (enabled) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, wordbookId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Only user wordbooks can be archived, because of builtIn = 0. An archived wordbook is hidden
   * from allWordbooks but still listed by allWordbooksIncludingArchived. Its words and states are
   * left untouched.
   */
  public override suspend fun setWordbookArchived(wordbookId: String, archived: Boolean): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE wordbooks SET archived = ? WHERE id = ? AND builtIn = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (archived) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, wordbookId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the words of one wordbook only. Its review states, wrong states and study events need
   * their own calls.
   */
  public override suspend fun deleteWordsForWordbook(wordbookId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM words WHERE wordbookId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, wordbookId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes review states for one wordbook. Its words then show up again in newEligibleWords.
   */
  public override suspend fun deleteReviewStatesForWordbook(wordbookId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM review_states WHERE wordbookId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, wordbookId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes wrong states for one wordbook, resolved and unresolved alike, so they leave the
   * archive list too.
   */
  public override suspend fun deleteWrongStatesForWordbook(wordbookId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM wrong_states WHERE wordbookId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, wordbookId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the wordbook row only when builtIn is 0. A built-in id is left alone without error.
   * The statement names only wordbooks, so that id's words and state rows are removed through the
   * per-wordbook delete methods.
   */
  public override suspend fun deleteUserWordbook(wordbookId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM wordbooks WHERE id = ? AND builtIn = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, wordbookId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Moves a word's due date later but never earlier: the row changes only while its stored dueDate
   * is less than the new one. Example: stored D1 and new D2 with D1 less than D2 sets D2. If the
   * stored date is already D2 or later, nothing changes, and a word with no review state is not
   * touched.
   */
  public override suspend fun postponeReviewUntil(
    wordbookId: String,
    wordId: Int,
    dueDate: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE review_states SET dueDate = ? WHERE wordbookId = ? AND wordId = ? AND dueDate < ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, dueDate)
      _argIndex = 2
      _stmt.bindText(_argIndex, wordbookId)
      _argIndex = 3
      _stmt.bindLong(_argIndex, wordId.toLong())
      _argIndex = 4
      // dueDate is bound twice, at positions 1 and 4, because the SQL uses it both as the new
      // value and in the text comparison.
      _stmt.bindText(_argIndex, dueDate)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Marks the word's wrong state resolved with the given reason and time, whatever its current
   * state. Only MASTERED and TOO_EASY make the row show in allArchivedWrongWords;
   * unresolvedWrongWords and unresolvedWrongCount drop it either way.
   */
  public override suspend fun archiveWrongState(
    wordbookId: String,
    wordId: Int,
    reason: String,
    resolvedAt: Long,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE wrong_states SET resolved = 1, resolutionReason = ?, resolvedAt = ? WHERE wordbookId = ? AND wordId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, reason)
      _argIndex = 2
      _stmt.bindLong(_argIndex, resolvedAt)
      _argIndex = 3
      _stmt.bindText(_argIndex, wordbookId)
      _argIndex = 4
      _stmt.bindLong(_argIndex, wordId.toLong())
      _stmt.step()
      // Returns the changed-row count read right after the UPDATE. It is 0 when the word has no
      // wrong state.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reverses archiveWrongState: resolved goes back to 0 and reason and time are cleared, while
   * wrongCount and the wrong timestamps stay as they were. Returns 0 when there is no such row.
   * The row reappears in unresolvedWrongWords, and the Flow re-emits.
   */
  public override suspend fun restoreWrongState(wordbookId: String, wordId: Int): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE wrong_states SET resolved = 0, resolutionReason = NULL, resolvedAt = NULL WHERE wordbookId = ? AND wordId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, wordbookId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, wordId.toLong())
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * The list is empty because every field is a String, Long, Int or Boolean that the code above
     * converts inline, so no type converter has to be registered.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
