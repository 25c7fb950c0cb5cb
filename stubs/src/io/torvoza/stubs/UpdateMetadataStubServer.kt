/*
 * Test-time stand-in for the update server (https://updates.example/native.json), which can't be
 * had here. It serves, on 127.0.0.1 at an ephemeral port, the metadata JSON that
 * UpdateMetadataParser reads, built from the versionCode (and name/package) it is given; the
 * sha256 is the real digest of the given APK bytes. Point the checker at it with
 * UpdateChecker(context, endpoint = server.endpoint); the app's own endpoint stays unchanged.
 */
package io.torvoza.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class UpdateMetadataStubServer(
    @Volatile var versionCode: Int,
    @Volatile var versionName: String = "1.0.$versionCode",
    @Volatile var packageName: String = "io.torvoza.app.nativepreview",
    @Volatile var apk: ByteArray = "TorvoZa build $versionCode".toByteArray(),
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val hits = AtomicInteger()

    /** Number of metadata requests served so far. */
    val requests: Int get() = hits.get()

    val endpoint: String get() = "http://127.0.0.1:${server.address.port}$PATH"

    init {
        server.createContext(PATH) { exchange ->
            hits.incrementAndGet()
            val body = metadataJson().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun metadataJson(): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(apk)
        return buildJsonObject {
            put("versionCode", versionCode)
            put("versionName", versionName)
            put("packageName", packageName)
            put("apkUrl", "https://updates.example/torvoza-$versionCode.apk")
            put("sha256", digest.joinToString("") { "%02x".format(it) })
        }.toString()
    }

    override fun close() {
        server.stop(0)
    }

    private companion object {
        const val PATH = "/native.json"
    }
}

/** Runs the stand-in alone: `UpdateMetadataStubServerKt <versionCode>`; prints the endpoint and serves until stopped. */
fun main(args: Array<String>) {
    val server = UpdateMetadataStubServer(versionCode = args.firstOrNull()?.toInt() ?: 16)
    println(server.endpoint)
    Thread.currentThread().join()
}
