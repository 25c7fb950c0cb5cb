/*
 * Reads the bundled cet4_seed.json asset, a JSON array of word objects, and turns each element
 * into a WordEntity tagged with WORD_BOOK_ID, keeping the array order.
 */
package io.torvoza.app.data.seed

import android.content.Context
import io.torvoza.app.data.db.WordEntity
import org.json.JSONArray

object Cet4Seed {
    const val WORD_BOOK_ID = "builtin-cet4"
    const val WORD_BOOK_NAME = "CET4"

    fun load(context: Context): List<WordEntity> {
        val raw = context.assets.open("cet4_seed.json").bufferedReader().use { it.readText() }
        val array = JSONArray(raw)
        // A missing id, word or meaning makes getInt or getString throw, so one bad entry fails
        // the whole load; a blank or absent phonetic or example becomes null.
        return buildList {
            repeat(array.length()) { index ->
                val item = array.getJSONObject(index)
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
