/*
 * Encodes wrong-word rows as CSV text: encode writes a BOM and a header, then one line per item,
 * turning its epoch-millisecond timestamp into a local date in zoneId and quoting every cell via
 * csvCell.
 */
package io.torvoza.app.data.export

import io.torvoza.app.data.db.WordWithWrong
import java.time.Instant
import java.time.ZoneId

/**
 * 错词导出。纯函数：把一组错词行编码成 CSV 文本 —— 无 Android 依赖。
 *
 * 列：wordbook,word,meaning,wrong_count,last_wrong_date（last_wrong_date 为 yyyy-MM-dd）。字段总
 * 是加引号并转义内部双引号，因此词义里的逗号/换行安全。带 UTF-8 BOM。
 */
object WrongBookExportCodec {

    fun encode(items: List<WordWithWrong>, zoneId: ZoneId = ZoneId.systemDefault()): String = buildString {
        append('\uFEFF') // BOM
        append("wordbook,word,meaning,wrong_count,last_wrong_date").append('\n')
        items.forEach { e ->
            val date = Instant.ofEpochMilli(e.lastWrongAt).atZone(zoneId).toLocalDate()
            val row = listOf(e.wordbookName, e.spelling, e.meaning, e.wrongCount.toString(), date.toString())
            append(row.joinToString(",") { csvCell(it) }).append('\n')
        }
    }

    /**
     * Doubles each inner quote before wrapping the value in quotes, so a"b becomes "a""b".
     */
    internal fun csvCell(value: String): String = "\"" + value.replace("\"", "\"\"") + "\""
}
