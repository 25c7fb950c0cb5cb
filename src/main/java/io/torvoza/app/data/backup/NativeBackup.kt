/*
 * Bundles the settings and complete entity lists for wordbooks, words, study events, review states
 * and wrong states with an export timestamp, as one immutable value.
 */
package io.torvoza.app.data.backup

import io.torvoza.app.data.db.ReviewStateEntity
import io.torvoza.app.data.db.StudyEventEntity
import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.db.WordbookEntity
import io.torvoza.app.data.db.WrongStateEntity
import io.torvoza.app.data.settings.TorvoZaSettings

/**
 * Data-class equality compares all seven properties, so two backups match only when every list
 * matches element by element.
 */
data class NativeBackup(
    val exportedAt: Long,
    val settings: TorvoZaSettings,
    val wordbooks: List<WordbookEntity>,
    val words: List<WordEntity>,
    val studyEvents: List<StudyEventEntity>,
    val reviewStates: List<ReviewStateEntity>,
    val wrongStates: List<WrongStateEntity>,
)
