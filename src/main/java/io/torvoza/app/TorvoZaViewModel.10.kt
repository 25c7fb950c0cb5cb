package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.repository.WordImportEntry
import io.torvoza.app.data.repository.TorvoZaRepository
import io.torvoza.app.data.settings.TorvoZaSettings
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.reminder.ReminderAvailability
import io.torvoza.app.reminder.ReminderNotifications
import io.torvoza.app.reminder.parseReminderClockTime
import io.torvoza.app.widget.ProgressWidgetUpdater
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = TorvoZaRepository.from(application)

    private val _settings = MutableStateFlow(TorvoZaSettings())

    private val _notice = MutableStateFlow<String?>(null)

    fun setDailyNewTarget(value: Int) {
        viewModelScope.launch {
            repository.setDailyNewTarget(value)
            // Settings are re-read after the write, and widgets updated last, so both show the
            // value the repository stored.
            _settings.value = repository.currentSettings()
            ProgressWidgetUpdater.updateAll(getApplication())
        }
    }

    fun setDailyReviewTarget(value: Int) {
        viewModelScope.launch {
            repository.setDailyReviewTarget(value)
            _settings.value = repository.currentSettings()
            ProgressWidgetUpdater.updateAll(getApplication())
        }
    }

    fun setReminderTime(value: String) {
        // Parsing happens before launching, so a malformed time only sets a notice and never
        // reaches the repository.
        val time = parseReminderClockTime(value)
        if (time == null) {
            _notice.value = "提醒时间格式应为 HH:mm"
            return
        }
        viewModelScope.launch {
            // An active reminder is rescheduled; otherwise only the new time is stored.
            if (settings.value.reminderEnabled) {
                enableReminder(time.normalized)
            } else {
                repository.setReminder(enabled = false, time = time.normalized)
                _notice.value = "提醒时间已设置为 ${time.normalized}"
            }
        }
    }

    fun sendTestReminder() {
        val delivered = ReminderNotifications.show(getApplication(), force = true)
        // Availability is read only after the forced show, so the message explains the state that
        // blocked delivery.
        val availability = ReminderNotifications.availability(getApplication())
        _notice.value = if (delivered) {
            "测试通知已发送，请检查通知栏"
        } else {
            reminderUnavailableMessage(availability)
        }
        // Every test attempt is logged, delivered or not.
        DiagnosticLogStore.record(
            "REMINDER_TEST",
            "delivered=$delivered availability=${availability.name}",
        )
    }

    /**
     * This `when` covers every enum constant, so adding one requires a message here.
     */
    private fun reminderUnavailableMessage(availability: ReminderAvailability): String = when (availability) {
        ReminderAvailability.RUNTIME_PERMISSION_REQUIRED ->
            "每日提醒默认设为 20:00；授予通知权限后生效"
        ReminderAvailability.APP_NOTIFICATIONS_DISABLED ->
            "系统已关闭 TorvoZa 通知，请先打开系统通知设置"
        ReminderAvailability.CHANNEL_DISABLED ->
            "“学习提醒”通知类别已关闭，请在系统通知设置中打开"
        ReminderAvailability.AVAILABLE -> "提醒当前可用"
    }

    fun switchWordbook(value: String) {
        viewModelScope.launch {
            repository.switchWordbook(value)
            // The settings flow is updated before refresh() runs.
            _settings.value = repository.currentSettings()
            refresh()
        }
    }

    fun createWordbook(name: String) {
        viewModelScope.launch {
            repository.createWordbook(name)
            refresh()
        }
    }

    fun addWord(wordbookId: String, word: String, meaning: String) {
        viewModelScope.launch {
            try {
                repository.addWord(wordbookId, WordImportEntry(word, meaning))
                _notice.value = "已添加 $word"
                refresh()
            } catch (error: Exception) {
                _notice.value = error.message ?: "添加失败"
            }
        }
    }

    fun renameWordbook(id: String, name: String) {
        viewModelScope.launch {
            repository.renameWordbook(id, name)
            refresh()
        }
    }

}
