package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import io.torvoza.app.data.settings.AiChatHistoryStore
import io.torvoza.app.data.settings.AiCredentialStore
import io.torvoza.app.data.settings.StoredAiChatMessage
import io.torvoza.app.data.settings.StoredAiChatSession
import io.torvoza.app.data.settings.TorvoZaSettings
import io.torvoza.app.domain.companion.AiProviderPresets
import io.torvoza.app.domain.companion.AiRemoteConfiguration
import io.torvoza.app.domain.companion.AiStudyCompanionApi
import io.torvoza.app.domain.companion.OpenAiCompatibleStudyCompanionApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DatabaseWordRepository(database = TorvoZaDatabase.build(application))
    private val aiCredentials = AiCredentialStore(application)
    private val aiChatHistory = AiChatHistoryStore(application)
    private val localAiCompanionApi = LocalAiStudyCompanionApi(repository)
    private val _aiTutorHistory = MutableStateFlow<List<AiTutorHistoryItem>>(emptyList())

    private val _settings = MutableStateFlow(
        TorvoZaSettings(
            newCardsPerDay = SchedulerPolicy.DefaultDailyNewCards,
            maxReviewsPerDay = SchedulerPolicy.DefaultMaxDailyReviews,
            requestDeviceContextEveryTime = true,
            aiProvider = AiProviderId.Local.wireValue,
            aiBaseUrl = AiProviderPresets.defaultBaseUrl(AiProviderId.Local.wireValue),
            aiModel = AiProviderPresets.defaultModel(AiProviderId.Local.wireValue),
            aiRemoteEnabled = false,
            aiKeyConfigured = false,
            appLanguageTag = AppLanguagePresets.SystemDefault.wireValue,
        ),
    )
    val settings: StateFlow<TorvoZaSettings> = _settings.asStateFlow()

    private suspend fun persistAiTutorSession(
        sessionId: String,
        messages: List<AiTutorMessage>,
    ) {
        // Save and re-read happen off the main thread. The history list is then replaced with
        // every stored session, not just the one saved.
        val sessions = withContext(Dispatchers.IO) {
            aiChatHistory.save(
                StoredAiChatSession(
                    id = sessionId,
                    title = aiTutorConversationTitle(messages),
                    updatedAt = System.currentTimeMillis(),
                    messages = messages.map { StoredAiChatMessage(fromUser = it.fromUser, text = it.text) },
                ),
            )
            aiChatHistory.sessions()
        }
        _aiTutorHistory.value = sessions.map { it.toHistoryItem() }
    }
    /**
     * An empty stored session still shows the greeting, so a reopened chat is never blank.
     */
    private fun StoredAiChatSession.toUiState(): AiTutorUiState = AiTutorUiState(
        sessionId = id,
        messages = messages
            .map { stored -> AiTutorMessage(fromUser = stored.fromUser, text = stored.text) }
            .ifEmpty { listOf(AI_TUTOR_GREETING) },
    )

    private fun StoredAiChatSession.toHistoryItem(): AiTutorHistoryItem = AiTutorHistoryItem(
        sessionId = id,
        title = title,
        updatedAt = updatedAt,
        messageCount = messages.size,
    )

    /**
     * Title is the first user message with whitespace runs collapsed and trimmed, cut to 28
     * characters; for example "  hi\n  there " becomes "hi there". With no user message, or a
     * blank one, the fixed default title is used.
     */
    private fun aiTutorConversationTitle(messages: List<AiTutorMessage>): String =
        messages.firstOrNull { it.fromUser }
            ?.text
            ?.replace(Regex("\\s+"), " ")
            ?.trim()
            ?.take(28)
            ?.takeIf { it.isNotBlank() }
            ?: "学习对话"

    private fun currentAiCompanionApi(): AiStudyCompanionApi {
        val current = settings.value
        // Remote is used only when it is switched on and the provider is not "local"; otherwise
        // the on-device companion answers. A fresh client is built on every call, so settings
        // changes apply to the next request.
        if (!current.aiRemoteEnabled || current.aiProvider == "local") {
            return localAiCompanionApi
        }
        return OpenAiCompatibleStudyCompanionApi(
            AiRemoteConfiguration(
                baseUrl = current.aiBaseUrl.ifBlank { AiProviderPresets.defaultBaseUrl(current.aiProvider) },
                model = current.aiModel.ifBlank { AiProviderPresets.defaultModel(current.aiProvider) },
                apiKey = aiCredentials.apiKey().orEmpty(),
            ),
        )
    }
}
