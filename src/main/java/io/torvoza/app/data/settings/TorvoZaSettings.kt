package io.torvoza.app.data.settings

/**
 * Every field has a default, so TorvoZaSettings() gives a complete configuration; reminderTime is
 * kept as an unparsed string.
 */
data class TorvoZaSettings(
    val dailyNewTarget: Int = 20,
    val dailyReviewTarget: Int = 10,
    val autoplayPronunciation: Boolean = false,
    val reminderEnabled: Boolean = true,
    val reminderTime: String = "20:00",
    val wordbookId: String = "builtin-cet4",
    val pronunciationRate: Float = 1.0f,
    val pronunciationPitch: Float = 1.0f,
    val themeMode: String = "light",
    val customBackgroundUri: String? = null,
    val customBackgroundOpacity: Float = 0.28f,
    val aiRemoteEnabled: Boolean = false,
    val aiProvider: String = "local",
    val aiBaseUrl: String = "",
    val aiModel: String = "",
)
