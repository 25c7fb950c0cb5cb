/*
 * Test-time stand-in for the two outside servers the app reaches over HTTPS, which can't be had
 * here: the update server (https://updates.example/native.json) and the OpenAI-compatible chat
 * services of the AI presets (api.deepseek.com, dashscope.aliyuncs.com). It is reached as a device
 * reaches a server through its network settings: an HTTPS proxy on 127.0.0.1 at an ephemeral port.
 * install() sets it as the JVM's https.proxyHost/https.proxyPort (the device's proxy setting) and
 * has HttpsURLConnection trust the self-signed certificate the proxy makes at start with the JDK's
 * keytool (the device trusting it); nothing in the app is replaced. The proxy answers CONNECT for
 * those hosts only, ends TLS itself and serves:
 * - updates.example GET /native.json: the metadata UpdateMetadataParser reads, built from
 *   versionCode and versionName and the app's package; the sha256 is the real digest of that build's bytes.
 * - the AI hosts, POST <preset base URL>/chat/completions: a plain stand-in for a language model.
 *   A missing or blank Bearer key, or one not of the providers' "sk-…" form, gets 401 with
 *   {"error":{"message":…}}; otherwise 200 with {"choices":[{"message":{"content":…}}]}, whose
 *   content is the JSON object the system prompt asks for (title, message, action, actionLabel),
 *   computed from the request's task and the words, figures or last user message it carries.
 */
package io.torvoza.stubs

import io.torvoza.app.BuildIdentity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class RemoteServicesProxyStub private constructor() : AutoCloseable {
    /** The newest build the update server offers; by default the running app's own. */
    @Volatile var versionCode: Int = BuildIdentity.versionCode
    @Volatile var versionName: String = BuildIdentity.versionName

    private val updateHits = AtomicInteger()

    /** Number of update metadata requests served so far. */
    val updateRequests: Int get() = updateHits.get()

    private val keyStore = makeCertificate()
    // TLS from the first provider that offers it: under Robolectric that is Conscrypt, as on a device.
    private val serverContext = SSLContext.getInstance("TLS").apply {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASSWORD) }
        init(keys.keyManagers, null, null)
    }
    private val clientContext = SSLContext.getInstance("TLS").apply {
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
        init(null, trust.trustManagers, null)
    }
    private val listener = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    @Volatile private var closed = false

    init {
        thread(isDaemon = true, name = "remote-services-proxy") {
            while (!closed) {
                val socket = runCatching { listener.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { socket.use(::tunnel) } }
            }
        }
    }

    /** Answers one CONNECT: a tunnel to a known host, where this proxy itself is the server. */
    private fun tunnel(socket: Socket) {
        val connect = readHead(socket.getInputStream())
        val host = connect.first().split(" ").getOrNull(1).orEmpty().substringBefore(':')
        if (!connect.first().startsWith("CONNECT ") || host !in HOSTS) {
            socket.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".toByteArray())
            return
        }
        socket.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
        val tls = serverContext.socketFactory.createSocket(socket, host, socket.port, true) as SSLSocket
        tls.useClientMode = false
        tls.use {
            val head = readHead(tls.inputStream)
            val (method, path) = head.first().split(" ")
            val headers = head.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            val body = String(tls.inputStream.readNBytes(headers["content-length"]?.toInt() ?: 0), Charsets.UTF_8)
            val (status, json) = when {
                host == UPDATE_HOST && method == "GET" && path == "/native.json" -> 200 to metadataJson()
                method == "POST" && path == CHAT_PATHS[host] ->
                    chatCompletion(headers["authorization"], body)
                else -> 404 to errorJson("No route for $method $path")
            }
            respond(tls.outputStream, status, json)
        }
    }

    private fun metadataJson(): String {
        updateHits.incrementAndGet()
        val digest = MessageDigest.getInstance("SHA-256").digest("TorvoZa build $versionCode".toByteArray())
        return buildJsonObject {
            put("versionCode", versionCode)
            put("versionName", versionName)
            put("packageName", BuildIdentity.applicationId)
            put("apkUrl", "https://$UPDATE_HOST/torvoza-$versionCode.apk")
            put("sha256", digest.joinToString("") { "%02x".format(it) })
        }.toString()
    }

    private fun chatCompletion(authorization: String?, body: String): Pair<Int, String> {
        val key = authorization?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim().orEmpty()
        if (!key.startsWith("sk-") || key.length == 3) return 401 to errorJson("Authentication failed: invalid API key")
        val request = runCatching {
            val user = Json.parseToJsonElement(body).jsonObject["messages"]!!.jsonArray.last().jsonObject
            Json.parseToJsonElement(user["content"]!!.jsonPrimitive.content).jsonObject
        }.getOrElse { return 400 to errorJson("Request body is not a chat completion with a JSON task") }
        val reply = answer(request)
        return 200 to buildJsonObject {
            putJsonArray("choices") {
                addJsonObject { putJsonObject("message") { put("role", "assistant"); put("content", reply.toString()) } }
            }
        }.toString()
    }

    /** The model's part: a reply made from what the request carries, per task. */
    private fun answer(request: JsonObject): JsonObject {
        fun text(key: String) = request[key]?.jsonPrimitive?.content.orEmpty()
        fun number(key: String) = request[key]?.jsonPrimitive?.int ?: 0
        fun wordLines(key: String) = request[key]?.jsonArray.orEmpty().joinToString("\n") {
            "• ${it.jsonObject["word"]?.jsonPrimitive?.content} — ${it.jsonObject["meaning"]?.jsonPrimitive?.content}"
        }
        return when (text("task")) {
            "daily_plan" -> reply(
                "今日计划",
                "${text("wordbook")}：新词 ${number("newCompleted")}/${number("newTarget")}，" +
                    "复习 ${number("reviewCompleted")}/${number("reviewTarget")}，到期 ${number("dueReviews")} 个，" +
                    "待订正错词 ${number("unresolvedWrong")} 个。先完成到期复习，再学新词。",
                "START_DAILY_STUDY",
                "按计划开始学习",
            )
            "wrong_word_memory" -> wordLines("wrongWords").let { lines ->
                if (lines.isEmpty()) reply("错题已清空", "${text("wordbook")} 没有待订正的错词。", "NONE", null)
                else reply("错词逐个记", "$lines\n先遮住释义回忆，再拼写一次。", "REVIEW_WRONGS", "复习这些错词")
            }
            "word_memory" -> reply(
                "${text("word")} 怎么记",
                "• ${text("word")} — ${text("meaning")}\n用它造一个和你今天有关的短句。",
                "NONE",
                null,
            )
            "learning_conversation" -> {
                val last = request["messages"]?.jsonArray.orEmpty().map { it.jsonObject }
                    .lastOrNull { it["role"]?.jsonPrimitive?.content == "user" }?.get("content")?.jsonPrimitive?.content.orEmpty()
                val today = request["learningProgress"]?.jsonObject?.get("today")?.jsonObject
                val answers = today?.get("answers")?.jsonPrimitive?.int ?: 0
                val wrong = today?.get("wrong")?.jsonPrimitive?.int ?: 0
                reply("英语老师", "你问：「$last」。今天你答了 $answers 题，答错 $wrong 题。你最想先弄懂哪一个词？", "NONE", null)
            }
            else -> reply("伴学建议", "无法识别的任务：${text("task")}", "NONE", null)
        }
    }

    private fun reply(title: String, message: String, action: String, actionLabel: String?) = buildJsonObject {
        put("title", title)
        put("message", message)
        put("action", action)
        if (actionLabel != null) put("actionLabel", actionLabel)
    }

    private fun errorJson(message: String) = buildJsonObject { putJsonObject("error") { put("message", message) } }.toString()

    private fun respond(output: OutputStream, status: Int, json: String) {
        val body = json.toByteArray(Charsets.UTF_8)
        val reason = mapOf(200 to "OK", 400 to "Bad Request", 401 to "Unauthorized", 404 to "Not Found")[status]
        output.write(
            ("HTTP/1.1 $status $reason\r\nContent-Type: application/json; charset=utf-8\r\n" +
                "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n").toByteArray() + body,
        )
        output.flush()
    }

    /** Reads a request head byte by byte (nothing past it is taken), as lines. */
    private fun readHead(input: InputStream): List<String> {
        val bytes = ByteArrayOutputStream()
        while (!bytes.toString(Charsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            val next = input.read()
            if (next < 0) error("Connection closed in the request head")
            bytes.write(next)
        }
        return bytes.toString(Charsets.UTF_8).trimEnd().split("\r\n")
    }

    /** A self-signed certificate for the served hosts, made by the JDK's keytool. */
    private fun makeCertificate(): KeyStore {
        val file = File.createTempFile("remote-services-proxy", ".p12").apply { delete() }
        try {
            val process = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "proxy",
                "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2", "-dname", "CN=TorvoZa test proxy",
                "-ext", "SAN=" + HOSTS.joinToString(",") { "dns:$it" },
                "-storetype", "PKCS12", "-keystore", file.path, "-storepass", String(PASSWORD), "-keypass", String(PASSWORD),
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "keytool failed: $output" }
            return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD) } }
        } finally {
            file.delete()
        }
    }

    override fun close() {
        closed = true
        listener.close()
    }

    companion object {
        private const val UPDATE_HOST = "updates.example"
        private val CHAT_PATHS = mapOf(
            "api.deepseek.com" to "/chat/completions",
            "dashscope.aliyuncs.com" to "/compatible-mode/v1/chat/completions",
        )
        private val HOSTS = listOf(UPDATE_HOST) + CHAT_PATHS.keys
        private val PASSWORD = "proxy-stub".toCharArray()
        private var running: RemoteServicesProxyStub? = null

        /**
         * Starts the proxy (again after close()), sets it as the JVM's HTTPS proxy and has
         * HttpsURLConnection trust its certificate; returns the running proxy.
         */
        @JvmStatic
        @Synchronized
        fun install(): RemoteServicesProxyStub {
            val proxy = running?.takeUnless { it.closed } ?: RemoteServicesProxyStub().also { running = it }
            System.setProperty("https.proxyHost", "127.0.0.1")
            System.setProperty("https.proxyPort", proxy.listener.localPort.toString())
            HttpsURLConnection.setDefaultSSLSocketFactory(proxy.clientContext.socketFactory)
            return proxy
        }
    }
}
