/*
 * Holds remote AI connection settings; construction throws IllegalArgumentException unless the URL
 * is HTTPS and the model and key are non-blank.
 */
package io.torvoza.app.domain.companion

data class AiRemoteConfiguration(
    val baseUrl: String,
    val model: String,
    val apiKey: String,
) {
    init {
        require(baseUrl.startsWith("https://")) {
            "AI 接口必须使用 HTTPS"
        }
        require(model.isNotBlank()) {
            "AI 模型名称不能为空"
        }
        require(apiKey.isNotBlank()) {
            "请先填写 API Key"
        }
    }
}
