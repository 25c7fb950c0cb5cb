/*
 * Builds the requests sent to a chat-completions style AI tutor and reads back its replies. A
 * fixed system prompt tells the model to answer only with a JSON object holding a title, a
 * message, an action and an optional action label. parseAiCompanionReply turns that reply into an
 * AiCompanionReply, limiting each field's length. toPromptJson serialises each request kind into a
 * JSON object tagged with a "task" name, using private helpers for word lists, learning facts and
 * study counts, and caps list sizes so the payload stays bounded. chatCompletionsEndpoint
 * normalises the configured base URL and insists on HTTPS.
 */
package io.torvoza.app.domain.companion

import org.json.JSONArray
import org.json.JSONObject

/**
 * The prompt names the keys recentLearnedWords, wrongAnswerWords and unresolvedWrongWords that
 * AiLearningProgressContext.toJson emits below, so renaming a key on one side without the other
 * breaks what the model is told to read.
 */
const val AI_TUTOR_SYSTEM_PROMPT: String = """
你是 TorvoZa 默认的英语老师。语气温柔、专业、简明扼要，像可靠的老师而不是客服。
使用苏格拉底式引导：优先提出一个短而具体的问题，帮助学生自己回忆、比较和推理；必要时再给最少量提示与答案。
只讨论英语学习、学习计划、词汇记忆、复习和用户提供的学习记录。只使用明确提供的事实，不虚构掌握度、词义或记录。
learningProgress.recentLearnedWords 是近期逐词学习事实；wrongAnswerWords 是有过错误答案的逐词事实；unresolvedWrongWords 是当前仍在错题本的词。回答“学了哪些/错了哪些”时应直接使用这些列表，不要只复述汇总数字。
列出两个或更多单词时必须换行，每个单词单独一行，使用“• word — 中文释义”的简洁格式，不要把词挤在同一行。
错词助记可使用词形拆分、可靠联想和一句简短用法，不编造词源，不羞辱、不说教、不制造焦虑。
回复通常不超过 120 个中文字；一次最多问一个主要问题。
只返回 JSON：{"title":"不超过16字","message":"不超过180字","action":"START_DAILY_STUDY|REVIEW_WRONGS|SESSION_COMPLETE|NONE","actionLabel":"可选按钮文字"}。
你不能直接修改数据、判定用户已经掌握，也不能要求上传更多隐私数据。
"""

// Strips an optional Markdown code fence, parses the JSON reply and falls back to the raw text on failure.
fun parseAiCompanionReply(raw: String): AiCompanionReply {
    // The same fallback title is used when the title is missing or blank and when the whole parse
    // fails.
    val safeFallbackTitle = "伴学建议"
    // "```json" must be removed before "```", or a leading "json" would survive; for example
    // "```json {..} ```" becomes "{..}".
    val cleaned = raw.trim()
        .removePrefix("```json")
        .removePrefix("```")
        .removeSuffix("```")
        .trim()
    // Malformed JSON, a missing "message" or a blank message all throw here and land in the
    // getOrElse fallback.
    return runCatching {
        val json = JSONObject(cleaned)
        AiCompanionReply(
            title = json.optString("title", safeFallbackTitle).trim()
                .ifBlank { safeFallbackTitle }.take(40),
            message = json.getString("message").trim().take(600).also {
                // require throws for a whitespace-only message, so a blank reply goes to the
                // fallback instead of returning an empty message.
                require(it.isNotBlank())
            },
            action = runCatching {
                // valueOf is case-sensitive, so "none" or any name the enum lacks throws, and the
                // inner runCatching turns that into NONE without failing the whole parse.
                AiCompanionAction.valueOf(json.optString("action", "NONE"))
            }.getOrDefault(AiCompanionAction.NONE),
            actionLabel = json.optString("actionLabel").trim().takeIf { it.isNotBlank() }
                ?.take(24)
        )
    }.getOrElse {
        // The fallback keeps the model's text as the message, cut to 600 characters, so a reply
        // that ignored the JSON format still shows its prose; only an empty reply gets the retry
        // notice.
        AiCompanionReply(
            title = safeFallbackTitle,
            message = cleaned.take(600).ifBlank { "模型没有返回可用建议，请稍后重试。" }
        )
    }
}

/**
 * Wrong-word lists are capped at 12 and the user question at 200 characters. When learningProgress
 * is null, org.json's put with a null value leaves the key out.
 */
internal fun AiCompanionRequest.toPromptJson(): JSONObject {
    return when (this) {
        is AiDailyPlanRequest -> JSONObject()
            .put("task", "daily_plan")
            .put("wordbook", wordbookName)
            .put("newCompleted", newCompleted)
            .put("newTarget", newTarget)
            .put("reviewCompleted", reviewCompleted)
            .put("reviewTarget", reviewTarget)
            .put("dueReviews", dueReviews)
            .put("unresolvedWrong", unresolvedWrong)
            .put("recentWrongWords", recentWrongWords.take(12).toJson())
            .put("learningProgress", learningProgress?.toJson())

        is AiWrongReviewRequest -> JSONObject()
            .put("task", "wrong_word_memory")
            .put("wordbook", wordbookName)
            .put("wrongWords", wrongWords.take(12).toJson())
            .put("learningProgress", learningProgress?.toJson())

        is AiWordExplanationRequest -> JSONObject()
            .put("task", "word_memory")
            .put("word", word)
            .put("meaning", meaning)
            .put("question", userQuestion.take(200))
            .put("learningProgress", learningProgress?.toJson())

        is AiConversationRequest -> JSONObject()
            .put("task", "learning_conversation")
            .put(
                "messages",
                JSONArray().apply {
                    // takeLast keeps the newest 16 messages in their original order, so with 20
                    // messages the first 4 are dropped, and each content is cut to 500 characters.
                    this@toPromptJson.messages.takeLast(16).forEach {
                        put(JSONObject().put("role", it.role).put("content", it.content.take(500)))
                    }
                }
            )
            .put("learningProgress", learningProgress?.toJson())
    }
}

/**
 * Does no capping itself, so callers take() from the list before serialising it.
 */
private fun List<AiWrongWordContext>.toJson(): JSONArray {
    return JSONArray().apply {
        this@toJson.forEach {
            put(
                JSONObject()
                    .put("word", it.word)
                    .put("meaning", it.meaning)
                    .put("wrongCount", it.wrongCount)
                    .put("wordbook", it.wordbookName)
            )
        }
    }
}

/**
 * The four count windows share one AiStudyCountsContext shape, and each word list is capped at 200
 * entries.
 */
private fun AiLearningProgressContext.toJson(): JSONObject {
    return JSONObject()
        .put("today", today.toJson())
        .put("lastSevenDays", lastSevenDays.toJson())
        .put("currentMonth", currentMonth.toJson())
        .put("allTime", allTime.toJson())
        .put(
            "wordbooks",
            JSONArray().apply {
                wordbooks.forEach {
                    put(
                        JSONObject()
                            .put("name", it.name)
                            .put("wordCount", it.wordCount)
                            .put("learnedCount", it.learnedCount)
                            .put("dueCount", it.dueCount)
                            .put("unresolvedWrong", it.unresolvedWrong)
                            .put("current", it.current)
                            .put("taskEnabled", it.taskEnabled)
                    )
                }
            }
        )
        .put("unresolvedWrongWords", unresolvedWrongWords.take(200).toJson())
        .put("recentLearnedWords", recentLearnedWords.take(200).toLearningFactsJson())
        .put("wrongAnswerWords", wrongAnswerWords.take(200).toLearningFactsJson())
}

/**
 * lastAnsweredAt is passed through unchanged, in whatever form AiWordLearningFactContext holds it.
 */
private fun List<AiWordLearningFactContext>.toLearningFactsJson(): JSONArray {
    return JSONArray().apply {
        this@toLearningFactsJson.forEach {
            put(
                JSONObject()
                    .put("word", it.word)
                    .put("meaning", it.meaning)
                    .put("wordbook", it.wordbookName)
                    .put("answerCount", it.answerCount)
                    .put("wrongCount", it.wrongCount)
                    .put("lastAnsweredAt", it.lastAnsweredAt)
            )
        }
    }
}

/**
 * These field names are the exact keys the model sees inside each count window.
 */
private fun AiStudyCountsContext.toJson(): JSONObject {
    return JSONObject()
        .put("answers", answers)
        .put("correct", correct)
        .put("wrong", wrong)
        .put("newAnswers", newAnswers)
        .put("reviewAnswers", reviewAnswers)
        .put("retryAnswers", retryAnswers)
        .put("activeDays", activeDays)
}

/**
 * A base ending in "/v1/" becomes ".../v1/chat/completions"; a base already ending in
 * "/chat/completions" is returned as is, so the path is never doubled.
 */
fun chatCompletionsEndpoint(baseUrl: String): String {
    val normalized = baseUrl.trim().trimEnd('/')
    require(normalized.startsWith("https://")) { "AI 接口必须使用 HTTPS" }
    return if (normalized.endsWith("/chat/completions")) normalized else "$normalized/chat/completions"
}
