/*
 * Holds the navigation route strings and builds the study route; the STUDY pattern must keep the
 * same three query parameters that study() fills in.
 */
package io.torvoza.app.ui

import android.net.Uri

/** Centralized string constants for every NavHost route. */
internal object Routes {
    const val HOME = "home"
    const val WORDBOOKS = "wordbooks"
    const val WRONG = "wrong"
    const val WRONG_ARCHIVE = "wrong/archive"
    const val STATISTICS = "statistics"

    /** AI 助教屏。 */
    const val AI_TUTOR = "ai-tutor"

    const val SETTINGS = "settings"

    /** 错题提醒设置屏。 */
    const val SETTINGS_REMINDER = "settings/reminder"

    /** 外观设置屏。 */
    const val SETTINGS_APPEARANCE = "settings/appearance"

    /** AI 模型配置屏。 */
    const val SETTINGS_AI = "settings/ai"

    /** 学习偏好设置屏。 */
    const val SETTINGS_LEARNING = "settings/learning"

    /** 数据设置屏。 */
    const val SETTINGS_DATA = "settings/data"

    /** 关于与版本更新。 */
    const val SETTINGS_ABOUT = "settings/about"

    /** 极简专注卡。 */
    const val LOW_ENERGY = "low-energy"

    /** 学习屏路由，参数为 source / date / wordbookId。 */
    const val STUDY = "study?source={source}&date={date}&wordbookId={wordbookId}"

    /** 四个一级屏的路由。 */
    val roots = setOf(HOME, WRONG, AI_TUTOR, SETTINGS)

    fun study(source: String, date: String? = null, wordbookId: String? = null): String {
        // A null date or wordbookId becomes an empty value, and each value is URI-encoded so
        // characters like & or = cannot break the query; study("wrong") gives
        // study?source=wrong&date=&wordbookId=.
        return "study?source=${Uri.encode(source)}&date=${Uri.encode(date ?: "")}&wordbookId=${Uri.encode(wordbookId ?: "")}"
    }
}
