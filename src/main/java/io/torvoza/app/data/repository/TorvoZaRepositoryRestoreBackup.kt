package io.torvoza.app.data.repository

import androidx.room.withTransaction
import io.torvoza.app.data.backup.NativeBackupCodec

internal suspend fun TorvoZaRepository.restoreBackup(raw: String): Int {
    // Decoding runs first, so a malformed backup throws before any table or setting is touched.
    val backup = NativeBackupCodec.decode(raw)
    // Read before replaceSettings below, so this device's values are still there to carry over.
    val current = currentSettings()
    database.withTransaction {
        restoreBackup(backup)
    }
    // Take the backup's settings, but switch the reminder off and keep this device's
    // background and AI configuration.
    settings.replaceSettings(
        backup.settings.copy(
            reminderEnabled = false,
            customBackgroundUri = current.customBackgroundUri,
            customBackgroundOpacity = current.customBackgroundOpacity,
            aiRemoteEnabled = current.aiRemoteEnabled,
            aiProvider = current.aiProvider,
            aiBaseUrl = current.aiBaseUrl,
            aiModel = current.aiModel
        )
    )
    return ensureSeed()
}
