package io.torvoza.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.torvoza.app.data.settings.AiCredentialStore
import io.torvoza.app.diagnostics.DiagnosticLogStore
import io.torvoza.app.domain.companion.AiCompanionRequest
import io.torvoza.app.domain.companion.AiProviderPresets
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class TorvoZaViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = (application as TorvoZaApp).repository
    private val _notice = MutableStateFlow<String?>(null)
    private val aiCredentials = AiCredentialStore(application)
    private val _aiHasApiKey = MutableStateFlow(aiCredentials.hasApiKey())
    private val _aiCompanion = MutableStateFlow(AiCompanionUiState())

    fun setThemeMode(value: String) {
        viewModelScope.launch { repository.setThemeMode(value) }
    }

    fun setCustomBackgroundUri(value: String?) {
        viewModelScope.launch { repository.setCustomBackgroundUri(value) }
    }

    fun setCustomBackgroundOpacity(value: Float) {
        viewModelScope.launch { repository.setCustomBackgroundOpacity(value) }
    }

    fun saveAiConfiguration(enabled: Boolean, provider: String, model: String, apiKey: String?) {
        viewModelScope.launch {
            runCatching {
                val models = AiProviderPresets.models(provider)
                val baseUrl = AiProviderPresets.defaultBaseUrl(provider)
                val selectedModel = model.trim()
                if (enabled) {
                    require(provider == "deepseek" || provider == "qwen") { "请选择支持的服务商" }
                    require(baseUrl.startsWith("https://")) { "AI 接口必须使用 HTTPS" }
                    require(models.any { it.id == selectedModel }) { "请选择列表中的模型" }
                    // A blank key passes when one is already stored, so saving without retyping
                    // keeps the existing key.
                    require(!apiKey.isNullOrBlank() || aiCredentials.hasApiKey()) { "请填写 API Key" }
                }
                // A blank key never overwrites the stored one; only clearAiApiKey removes it.
                if (!apiKey.isNullOrBlank()) aiCredentials.setApiKey(apiKey)
                repository.setAiConfiguration(
                    enabled = enabled,
                    provider = if (enabled) provider else "local",
                    baseUrl = if (enabled) baseUrl else "",
                    model = if (enabled) selectedModel else ""
                )
                _aiHasApiKey.value = aiCredentials.hasApiKey()
                // This drops any reply or error produced under the previous configuration.
                _aiCompanion.value = AiCompanionUiState()
            }.onSuccess {
                _notice.value = if (enabled) "AI 伴学配置已保存" else "已切换为本地伴学"
            }.onFailure(::fail)
        }
    }

    fun clearAiApiKey() {
        aiCredentials.setApiKey(null)
        _aiHasApiKey.value = false
        _notice.value = "API Key 已从本机删除"
    }

    fun requestAiCompanion(request: AiCompanionRequest) {
        // The loading flag is set before the coroutine starts, so a second request made while one
        // is pending returns here instead of starting a parallel call.
        if (_aiCompanion.value.loading) return
        _aiCompanion.value = AiCompanionUiState(loading = true)
        viewModelScope.launch {
            runCatching { currentAiCompanionApi().respond(withFullLearningProgress(request)) }
                .onSuccess { reply -> _aiCompanion.value = AiCompanionUiState(reply = reply) }
                .onFailure { error ->
                    _aiCompanion.value = AiCompanionUiState(error = error.message ?: "伴学建议暂时不可用")
                    // Only the exception class name is logged, not its message.
                    DiagnosticLogStore.record("AI_COMPANION_ERROR", error.javaClass.simpleName)
                }
        }
    }

}
