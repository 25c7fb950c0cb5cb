package io.torvoza.app.data.backup

import io.torvoza.app.data.db.ReviewStateEntity
import io.torvoza.app.data.db.StudyEventEntity
import io.torvoza.app.data.db.WordEntity
import io.torvoza.app.data.db.WordbookEntity
import io.torvoza.app.data.db.WrongStateEntity
import org.json.JSONArray
import org.json.JSONObject

// Maps every object element of the array, in order.
private fun <T> JSONArray.objects(transform: (JSONObject) -> T): List<T> =
    buildList {
        for (index in 0 until length()) {
            // getJSONObject throws JSONException when an element is not an object, so one bad
            // entry fails the whole list instead of being skipped.
            add(transform(getJSONObject(index)))
        }
    }

// Missing, null and blank values all read as null.
internal fun JSONObject.nullableString(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { value -> value.isNotBlank() }

private fun WordbookEntity.toJson(): JSONObject =
    JSONObject()
        .put("id", id)
        .put("name", name)
        .put("builtIn", builtIn)
        .put("archived", archived)
        .put("taskEnabled", taskEnabled)
        .put("createdAt", createdAt)

private fun WordEntity.toJson(): JSONObject =
    JSONObject()
        .put("wordbookId", wordbookId)
        .put("wordId", wordId)
        .put("spelling", spelling)
        .put("phonetic", phonetic)
        .put("meaning", meaning)
        .put("example", example)

private fun StudyEventEntity.toJson(): JSONObject =
    JSONObject()
        .put("eventId", eventId)
        .put("attemptId", attemptId)
        .put("wordbookId", wordbookId)
        .put("wordId", wordId)
        .put("answeredAt", answeredAt)
        .put("isCorrect", isCorrect)
        .put("isNew", isNew)
        .put("mode", mode)

/**
 * org.json's put with a null value removes the key, so a null lastReviewLocalDate is left out of
 * the object. nullableString reads the missing key back as null.
 */
private fun ReviewStateEntity.toJson(): JSONObject =
    JSONObject()
        .put("wordbookId", wordbookId)
        .put("wordId", wordId)
        .put("level", level)
        .put("intervalDays", intervalDays)
        .put("dueDate", dueDate)
        .put("correctCount", correctCount)
        .put("wrongCount", wrongCount)
        .put("lastAnsweredAt", lastAnsweredAt)
        .put("lastReviewLocalDate", lastReviewLocalDate)

private fun WrongStateEntity.toJson(): JSONObject =
    JSONObject()
        .put("wordbookId", wordbookId)
        .put("wordId", wordId)
        .put("wrongCount", wrongCount)
        .put("firstWrongAt", firstWrongAt)
        .put("lastWrongAt", lastWrongAt)
        .put("resolved", resolved)
        .put("resolutionReason", resolutionReason)
        .put("resolvedAt", resolvedAt)
