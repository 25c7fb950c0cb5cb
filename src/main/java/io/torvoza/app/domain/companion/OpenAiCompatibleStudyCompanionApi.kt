package io.torvoza.app.domain.companion

/**
 * Calls an OpenAI-compatible chat completion endpoint with the given configuration.
 */
class OpenAiCompatibleStudyCompanionApi(
    private val configuration: AiRemoteConfiguration,
    private val transport: AiChatTransport = HttpsAiChatTransport(),
) : AiStudyCompanionApi {
    override suspend fun respond(request: AiCompanionRequest): AiCompanionReply {
        // The whole request goes to the model as JSON text in the user message; the system prompt
        // below tells the model how to read its fields.
        val userContent = request.toPromptJson().toString()
        // The system prompt asks for a JSON object with title, message, action and actionLabel.
        // Its list of action names must stay in step with what parseAiCompanionReply accepts.
        val json = transport.complete(
            configuration = configuration,
            systemPrompt =
                "\n" + """
                你是 TorvoZa 默认的英语老师。语气温柔、专业、简明扼要，像可靠的老师而不是客服。
                使用苏格拉底式引导：优先提出一个短而具体的问题，帮助学生自己回忆、比较和推理；必要时再给最少量提示与答案。
                只讨论英语学习、学习计划、词汇记忆、复习和用户提供的学习记录。只使用明确提供的事实，不虚构掌握度、词义或记录。
                learningProgress.recentLearnedWords 是近期逐词学习事实；wrongAnswerWords 是有过错误答案的逐词事实；unresolvedWrongWords 是当前仍在错题本的词。回答“学了哪些/错了哪些”时应直接使用这些列表，不要只复述汇总数字。
                列出两个或更多单词时必须换行，每个单词单独一行，使用“• word — 中文释义”的简洁格式，不要把词挤在同一行。
                错词助记可使用词形拆分、可靠联想和一句简短用法，不编造词源，不羞辱、不说教、不制造焦虑。
                回复通常不超过 120 个中文字；一次最多问一个主要问题。
                只返回 JSON：{"title":"不超过16字","message":"不超过180字","action":"START_DAILY_STUDY|REVIEW_WRONGS|SESSION_COMPLETE|NONE","actionLabel":"可选按钮文字"}。
                你不能直接修改数据、判定用户已经掌握，也不能要求上传更多隐私数据。
                """.trimIndent() + "\n",
            userPrompt = userContent,
        )
        // The raw completion text is handed to the parser as-is.
        return parseAiCompanionReply(json)
    }
}
