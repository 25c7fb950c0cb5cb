/*
 * Holds the AI tutor's fixed opening message and a field-for-field copy of StudyCounts into
 * AiStudyCountsContext for the AI companion code.
 */
package io.torvoza.app

import io.torvoza.app.data.db.StudyCounts
import io.torvoza.app.domain.companion.AiStudyCountsContext

internal val AI_TUTOR_GREETING =
    AiTutorMessage(
        false,
        "你好，我是你的英语老师。我们可以一起看学习进度、复盘错题，或拆解一个难记的词。你现在最想解决什么？",
    )

/**
 * Arguments are positional, so their order must match AiStudyCountsContext's constructor.
 */
internal fun StudyCounts.toAiContext(): AiStudyCountsContext =
    AiStudyCountsContext(
        answers,
        correct,
        wrong,
        newAnswers,
        reviewAnswers,
        retryAnswers,
        activeDays,
    )
