/*
 * Maps a provider key to its display label, default endpoint and model presets, each lookup a
 * `when` over the same key constants. Unknown keys fall through to the local label, an empty URL
 * and no models.
 */
package io.torvoza.app.domain.companion

object AiProviderPresets {
    const val QWEN = "qwen"
    const val DEEPSEEK = "deepseek"
    const val CUSTOM = "custom"
    const val LOCAL = "local"

    data class ModelPreset(
        val id: String,
        val label: String,
        val description: String,
    )

    /**
     * LOCAL has no branch of its own, so it shares the else label with any unrecognised key.
     */
    fun label(provider: String): String = when (provider) {
        QWEN -> "通义千问"
        DEEPSEEK -> "DeepSeek"
        CUSTOM -> "自定义模型"
        else -> "本地建议"
    }

    fun defaultBaseUrl(provider: String): String = when (provider) {
        QWEN -> "https://dashscope.aliyuncs.com/compatible-mode/v1"
        DEEPSEEK -> "https://api.deepseek.com"
        else -> ""
    }

    fun models(provider: String): List<ModelPreset> = when (provider) {
        QWEN -> listOf(
            ModelPreset("qwen-plus", "千问 Plus", "均衡稳定，推荐日常使用"),
            ModelPreset("qwen-flash", "千问 Flash", "响应更快、成本更低"),
            ModelPreset("qwen-max", "千问 Max", "能力优先，成本相对更高"),
        )
        DEEPSEEK -> listOf(
            ModelPreset("deepseek-v4-flash", "DeepSeek V4 Flash", "速度快、成本低，适合日常伴学"),
            ModelPreset("deepseek-v4-pro", "DeepSeek V4 Pro", "能力更强，适合深入讲解"),
        )
        else -> emptyList()
    }

    /**
     * Takes the first preset's id, so QWEN yields "qwen-plus"; providers without presets yield an
     * empty id.
     */
    fun defaultModel(provider: String): String = models(provider).firstOrNull()?.id.orEmpty()
}
