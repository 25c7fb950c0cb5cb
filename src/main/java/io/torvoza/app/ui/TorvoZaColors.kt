package io.torvoza.app.ui

import androidx.compose.ui.graphics.Color

/**
 * App 全局语义色：背景 / 表面 / 正文 / 次要文字 / accent / 成功 / 错误 / 分隔。
 */
internal data class TorvoZaColors(
    val background: Color,
    val surface: Color,
    val text: Color,
    val secondary: Color,
    val accent: Color,
    val success: Color,
    val error: Color,
    val divider: Color,
)
