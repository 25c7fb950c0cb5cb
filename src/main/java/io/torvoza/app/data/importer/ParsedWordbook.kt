package io.torvoza.app.data.importer

import io.torvoza.app.data.repository.WordImportEntry

/** 解析结果：单词本名 + 词条。纯数据，无 Android 依赖。 */
data class ParsedWordbook(
    val name: String,
    val entries: List<WordImportEntry>,
)
