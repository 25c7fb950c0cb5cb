package io.torvoza.app.data.repository

import io.torvoza.app.data.db.WordEntity

internal suspend fun TorvoZaRepository.studyWordPool(wordbookId: String?): List<WordEntity> {
    val bookId = wordbookId ?: currentSettings().wordbookId
    val current = dao.allWords(bookId)
    val distinctMeanings = current.map { it.meaning }.distinct()
    // Fewer than four distinct meanings triggers padding; the built-in book is never padded with
    // itself.
    if (distinctMeanings.size >= 4 || bookId == "builtin-cet4") return current

    // Too few distinct meanings: pad the pool with the built-in CET-4 words.
    val fallback = dao.allWords("builtin-cet4")
    // Current words come first, so distinctBy keeps them over built-in words sharing a meaning.
    return (current + fallback).distinctBy { it.meaning }
}
