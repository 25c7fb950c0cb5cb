/*
 * Suspending call that sends a system and a user prompt under a remote configuration and returns
 * the reply text.
 */
package io.torvoza.app.domain.companion

interface AiChatTransport {
    suspend fun complete(
        configuration: AiRemoteConfiguration,
        systemPrompt: String,
        userPrompt: String,
    ): String
}
