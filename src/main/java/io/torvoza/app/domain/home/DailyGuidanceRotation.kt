/*
 * Maps a date to one of twelve fixed guidance pairs by its epoch day modulo the list size, so a
 * date always gets the same pair and consecutive days step through the list in order.
 */
package io.torvoza.app.domain.home

import java.time.LocalDate

/** Deterministic daily guidance picked from a fixed rotation by the date's epoch day. */
fun dailyGuidanceFor(date: LocalDate): DailyGuidance {
    // floorMod keeps the index in range for pre-1970 dates with negative epoch days: epoch day -1
    // gives index 11.
    val index = Math.floorMod(date.toEpochDay(), guidanceRotation.size.toLong()).toInt()
    return guidanceRotation[index]
}

private val guidanceRotation = listOf(
    DailyGuidance(suitable = "静心", avoid = "动怒"),
    DailyGuidance(suitable = "慢一点", avoid = "赶进度"),
    DailyGuidance(suitable = "读出声", avoid = "只看不念"),
    DailyGuidance(suitable = "先复习", avoid = "贪多"),
    DailyGuidance(suitable = "玩耍", avoid = "硬学"),
    DailyGuidance(suitable = "专注一组", avoid = "频繁切换"),
    DailyGuidance(suitable = "散步", avoid = "久坐"),
    DailyGuidance(suitable = "大胆猜", avoid = "怕答错"),
    DailyGuidance(suitable = "及时休息", avoid = "熬夜"),
    DailyGuidance(suitable = "温故", avoid = "拖延"),
    DailyGuidance(suitable = "小有所得", avoid = "苛求完美"),
    DailyGuidance(suitable = "轻装上阵", avoid = "自我怀疑"),
)
