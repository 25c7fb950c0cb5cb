package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.backup.BackupPreview
import io.torvoza.app.data.importer.ParsedWordbook
import io.torvoza.app.data.migration.LegacyBackupPreview
import io.torvoza.app.data.repository.WordImportEntry
import io.torvoza.app.data.repository.TorvoZaRepository
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = TorvoZaRepository.create(application)
    /**
     * Holds the file text between inspection and confirmation so it is not read twice.
     */
    private var pendingBackupRaw: String? = null
    private var pendingLegacyBackupRaw: String? = null
    private val _importPreview = MutableStateFlow<ParsedWordbook?>(null)
    private val _notice = MutableStateFlow<String?>(null)
    private val _previousCrash = MutableStateFlow<String?>(null)
    private val _backupPreview = MutableStateFlow<BackupPreview?>(null)
    private val _legacyBackupPreview = MutableStateFlow<LegacyBackupPreview?>(null)

    fun setWordbookTaskEnabled(id: String, enabled: Boolean) {
        viewModelScope.launch {
            repository.setWordbookTaskEnabled(id, enabled)
            refresh()
        }
    }

    fun archiveWordbook(id: String) {
        viewModelScope.launch {
            repository.archiveWordbook(id)
            refresh()
        }
    }

    fun restoreWordbook(id: String) {
        viewModelScope.launch {
            repository.restoreWordbook(id)
            refresh()
        }
    }

    fun deleteWordbook(id: String) {
        viewModelScope.launch {
            repository.deleteWordbook(id)
            refresh()
        }
    }

    fun refreshStatistics(allWordbooks: Boolean, month: YearMonth) {
        viewModelScope.launch {
            runCatching { repository.statistics(allWordbooks, month) }
                .onSuccess { statistics -> _statistics.value = statistics }
                .onFailure(::fail)
        }
    }

    /**
     * Only imports; unlike confirmImportAndUse it neither switches wordbooks nor refreshes.
     */
    suspend fun importWordbook(name: String, entries: List<WordImportEntry>): String =
        repository.importWordbook(name, entries)

    fun prepareImport(preview: ParsedWordbook) {
        _importPreview.value = preview
        // Clears an earlier notice so it does not show over the new preview.
        _notice.value = null
    }

    fun cancelImport() {
        _importPreview.value = null
    }

    fun dismissPreviousCrash() {
        _previousCrash.value = null
    }

    fun reportNotice(message: String) {
        _notice.value = message
    }

    fun clearNotice() {
        _notice.value = null
    }

    fun confirmImportAndUse() {
        // The preview is read before launching, so a cancel during the import does not change
        // which wordbook is imported.
        val preview = _importPreview.value ?: return
        viewModelScope.launch {
            try {
                val id = repository.importWordbook(preview.name, preview.entries)
                // Switching needs the id returned by the import, so these two steps cannot be
                // reordered.
                repository.switchWordbook(id)
                // On failure the preview stays set, leaving the import dialog open for another
                // attempt.
                _importPreview.value = null
                _notice.value = "已导入并切换到《${preview.name}》"
                refresh()
            } catch (e: Exception) {
                _notice.value = e.message ?: "导入失败"
                fail(e)
            }
        }
    }

    suspend fun createBackup(): String = repository.createBackup()

    fun prepareBackupRestore(raw: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val preview = repository.inspectBackup(raw)
                // The raw text is kept only after inspection succeeds, so confirmBackupRestore
                // never restores a file that failed to parse.
                pendingBackupRaw = raw
                _backupPreview.value = preview
            } catch (e: Exception) {
                _notice.value = e.message ?: "备份文件无效"
                fail(e)
            }
        }
    }

    fun cancelBackupRestore() {
        // Clearing the raw text makes a later confirm a no-op.
        pendingBackupRaw = null
        _backupPreview.value = null
    }

    fun confirmBackupRestore() {
        // With no inspected backup pending, confirming does nothing.
        val raw = pendingBackupRaw ?: return
        viewModelScope.launch {
            try {
                repository.restoreBackup(raw)
                // Pending state is cleared only after a successful restore; on failure the raw
                // text and preview stay, so the user can retry.
                pendingBackupRaw = null
                _backupPreview.value = null
                _notice.value = "备份恢复完成；提醒已保持关闭，请按需重新开启"
                refresh()
            } catch (e: Exception) {
                _notice.value = e.message ?: "恢复失败，原数据未被替换"
                fail(e)
            }
        }
    }

    fun prepareLegacyBackupImport(raw: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val preview = repository.inspectLegacyBackup(raw)
                pendingLegacyBackupRaw = raw
                _legacyBackupPreview.value = preview
                _notice.value = null
            } catch (e: Exception) {
                _notice.value = e.message ?: "旧版备份文件无效"
                fail(e)
            }
        }
    }

    fun cancelLegacyBackupImport() {
        pendingLegacyBackupRaw = null
        _legacyBackupPreview.value = null
    }
}
