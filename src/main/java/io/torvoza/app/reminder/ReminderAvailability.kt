package io.torvoza.app.reminder

/**
 * Whether the daily reminder notification can be posted now, or what blocks it.
 */
enum class ReminderAvailability {
    AVAILABLE,
    RUNTIME_PERMISSION_REQUIRED,
    APP_NOTIFICATIONS_DISABLED,
    CHANNEL_DISABLED,
}
