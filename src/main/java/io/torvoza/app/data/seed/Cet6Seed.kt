/*
 * Reads the bundled cet6_seed.json asset and maps each array element to a WordEntity under
 * WORD_BOOK_ID, but only after checking that the array holds exactly EXPECTED_WORD_COUNT entries.
 */
package io.torvoza.app.data.seed

import android.content.Context
import io.torvoza.app.data.db.WordEntity
import org.json.JSONArray

object Cet6Seed {
    const val WORD_BOOK_ID = "builtin-cet6"
    const val WORD_BOOK_NAME = "CET6"
    const val EXPECTED_WORD_COUNT = 5371

    fun load(context: Context): List<WordEntity> {
        val raw = context.assets.open("cet6_seed.json").bufferedReader().use { it.readText() }
        val array = JSONArray(raw)
        // Throws IllegalStateException before any entry is parsed, so an asset with 5370 or 6000
        // entries yields no words at all.
        check(array.length() == EXPECTED_WORD_COUNT) {
            "CET6 seed count mismatch: ${array.length()}"
        }
        return buildList {
            repeat(array.length()) { index ->
                val item = array.getJSONObject(index)
                // Id, word and meaning are required and throw when missing; a blank optional
                // phonetic or example becomes null.
                add(
                    WordEntity(
                        wordbookId = WORD_BOOK_ID,
                        wordId = item.getInt("id"),
                        spelling = item.getString("word"),
                        phonetic = item.optString("phonetic").takeIf { it.isNotBlank() },
                        meaning = item.getString("meaning"),
                        example = item.optString("example").takeIf { it.isNotBlank() }
                    )
                )
            }
        }
    }
}
