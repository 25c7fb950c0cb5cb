package io.torvoza.app

import android.app.Application
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.reminder.ReminderAvailability
import io.torvoza.app.reminder.ReminderNotifications
import io.torvoza.app.reminder.ReminderScheduler
import io.torvoza.app.reminder.parseReminderClockTime

internal suspend fun TorvoZaViewModel.enableReminder(value: String) {
    val time = parseReminderClockTime(value)
    // Unparseable input only sets a notice; nothing is stored or scheduled.
    if (time == null) { _notice.value = "提醒时间格式应为 HH:mm"; return }
    val normalized = time.normalized
    val availability = ReminderNotifications.availability(getApplication<Application>())
    if (availability != ReminderAvailability.AVAILABLE) {
        // Store the requested reminder but keep nothing scheduled until notifications are available.
        repository.setReminder(true, normalized)
        ReminderScheduler.cancel(getApplication<Application>())
        _notice.value = reminderUnavailableMessage(availability)
        DiagnosticLogStore.record("REMINDER_ENABLE_PENDING", availability.name)
        return
    }
    // Scheduling runs before saving. If either step throws, the reminder is saved as disabled and
    // any schedule is cancelled, so storage and scheduler agree.
    runCatching {
        ReminderScheduler.schedule(
            getApplication<Application>(),
            time.hour,
            time.minute
        )
        repository.setReminder(true, normalized)
    }.onSuccess {
        _notice.value = "每日提醒已开启；系统可能延迟几分钟送达"
        DiagnosticLogStore.record("REMINDER_ENABLE", "time=$normalized")
    }.onFailure { error ->
        repository.setReminder(false, normalized)
        ReminderScheduler.cancel(getApplication<Application>())
        _notice.value = "提醒调度失败：${error.message ?: error::class.java.simpleName}"
        fail(error)
    }
}
