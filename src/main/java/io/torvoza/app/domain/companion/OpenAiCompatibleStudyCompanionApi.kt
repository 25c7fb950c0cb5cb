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
        // tells the model how to read its fields.
        val userContent = request.toPromptJson().toString()
        // The system prompt asks for a JSON object with title, message, action and actionLabel.
        // Its list of action names must stay in step with what parseAiCompanionReply accepts.
        val json = transport.complete(
            configuration = configuration,
            systemPrompt = AI_TUTOR_SYSTEM_PROMPT,
            userPrompt = userContent,
        )
        // The raw completion text is handed to the parser as-is.
        return parseAiCompanionReply(json)
    }
}
