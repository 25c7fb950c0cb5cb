package io.torvoza.app.data.db

/** 错词，连同它所属词书的名称、错误次数和最后出错时间。 */
data class WordWithWrong(
    val wordbookId: String,
    val wordbookName: String,
    val wordId: Int,
    val spelling: String,
    val meaning: String,
    val wrongCount: Int,
    val lastWrongAt: Long,
)
