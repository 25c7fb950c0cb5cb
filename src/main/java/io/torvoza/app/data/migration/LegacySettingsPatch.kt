/*
 * Groups optional settings values; every field is nullable, so any subset may be present.
 */
package io.torvoza.app.data.migration

data class LegacySettingsPatch(
    val dailyNewTarget: Int?,
    val autoplayPronunciation: Boolean?,
    val pronunciationRate: Float?,
    val pronunciationPitch: Float?,
    val themeMode: String?,
)
