/*
 * Suspending contract that turns a companion request into a reply, declared to throw
 * JSONException.
 */
package io.torvoza.app.domain.companion

import org.json.JSONException

interface AiStudyCompanionApi {
    @Throws(JSONException::class)
    suspend fun respond(request: AiCompanionRequest): AiCompanionReply
}
