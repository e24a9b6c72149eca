package com.seltafen.updater

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.king.app.updater.service.DownloadService
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A stand-in update server for the tests and the example: on 127.0.0.1, at a port that the system
 * picks, it serves the version JSON at /version.json and an APK at /app.apk; other paths get a 404.
 */
class UpdateServer(versionCode: Int) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"
    val json = "{\"versionCode\": $versionCode, \"versionName\": \"2.0\",\n" +
        "\"content\": \"Faster downloads\", \"url\": \"$url/app.apk\"}\n"
    val apk = ByteArray(300_000) { it.toByte() }

    // The headers of each version request.
    val versionRequests = CopyOnWriteArrayList<Map<String, List<String>>>()

    init {
        server.createContext("/version.json") {
            versionRequests += it.requestHeaders
            send(it, json.toByteArray())
        }
        server.createContext("/app.apk") { exchange ->
            // In ten parts, slowly, so that the download's progress shows.
            exchange.sendResponseHeaders(200, apk.size.toLong())
            exchange.responseBody.use { out ->
                for (part in 0 until 10) {
                    out.write(apk, part * apk.size / 10, apk.size / 10)
                    out.flush()
                    Thread.sleep(50)
                }
            }
        }
        server.start()
    }

    private fun send(exchange: HttpExchange, body: ByteArray) {
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    fun stop() = server.stop(0)
}

/** An app's parser for the server's JSON. */
fun parseVersion(body: String): DialogConfig = JSONObject(body).run {
    DialogConfig(getInt("versionCode"), getString("versionName"), null, getString("content"), getString("url"), false)
}

/** Android's part: Robolectric runs no service by itself, so AppUpdater's DownloadService is bound by hand. */
fun bindDownloadService(activity: Activity) {
    val service = Robolectric.buildService(DownloadService::class.java).create().get()
    shadowOf(activity.application).setComponentNameAndServiceForBindService(
        ComponentName(activity, DownloadService::class.java), service.onBind(Intent()))
}

/** Runs the main looper until [condition] holds, for at most 20 s. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
