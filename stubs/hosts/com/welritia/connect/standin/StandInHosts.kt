// Stand-in for the four outside hosts the app names: the desktop bridge (127.0.0.1:11439) and, on 127.0.0.1:11440,
// broker.example, api.duckduckgo.com and huggingface.co, whose https URLs are routed there.
package com.welritia.connect.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.welritia.connect.MobileModelCatalog
import java.io.File
import java.io.IOException
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object StandInHosts {
    const val PAIRING_CODE = "WLR7Q2"
    const val DESKTOP_PORT = 11439
    const val HOSTS_PORT = 11440
    val desktopUrl = "http://127.0.0.1:11439"

    private const val API = "/api/v1/welritia/connect"
    private const val MODEL_BYTES = 8L * 1024L * 1024L + 64L * 1024L
    private val routedHosts = setOf("broker.example", "api.duckduckgo.com", "huggingface.co")
    private val stopWords = setOf("the", "and", "what", "who", "how", "are", "does", "about", "tell", "with", "for")
    private val devices = ConcurrentHashMap<String, JSONObject>()
    private val corpus by lazy {
        File("stubs/hosts/com/welritia/connect/standin/search-corpus.txt").readLines()
            .filter { "|" in it }.map { it.substringBefore('|').trim() to it.substringAfter('|').trim() }
    }
    private var started = false
    private var routed = false

    private val code: String
        get() = System.getProperty("welritia.standin.code", PAIRING_CODE).trim().uppercase(Locale.ROOT)

    /** A port already in use counts as running (another class loader started it). */
    @Synchronized
    fun start() {
        if (!routed) {
            routed = true
            try {
                // Unlike the JVM's own https handler, every https URL in this process goes to
                // plain HTTP on port 11440 with no TLS, and hosts outside routedHosts fail with
                // IOException instead of connecting.
                URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") RouteHandler() else null }
            } catch (alreadySet: Error) {
                // Already set, e.g. by this class in another class loader.
            }
        }
        if (started) return
        serve(DESKTOP_PORT, ::desktop)
        serve(HOSTS_PORT, ::hosts)
        started = true
    }

    private class RouteHandler : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            if (u.host.lowercase(Locale.ROOT) !in routedHosts) throw IOException("no route to ${u.host} here")
            return URL("http://127.0.0.1:$HOSTS_PORT${u.file}").openConnection()
        }
    }

    private fun serve(port: Int, handle: (HttpExchange) -> Unit) {
        val server = try {
            HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        } catch (inUse: BindException) {
            return
        }
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (error: Exception) {
                runCatching { send(exchange, 500, error.toString(), "text/plain") }
            } finally {
                exchange.close()
            }
        }
        server.executor = Executors.newCachedThreadPool { Thread(it, "standin-$port").apply { isDaemon = true } }
        server.start()
    }

    private fun desktop(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        println("StandInHosts desktop: ${exchange.requestMethod} ${exchange.requestURI.path} $body")
        val json = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
        val name = json.optString("deviceName").trim()
        when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "GET $API/status" -> sendJson(exchange, JSONObject().put("enabled", true).put("pairingCode", code)
                .put("bridgeUrl", desktopUrl).put("devices", JSONArray(devices.values.toList())))
            "POST $API/mobile/pair" -> {
                val given = json.optString("pairingCode").trim()
                if (given.isEmpty() || !given.equals(code, ignoreCase = true)) {
                    send(exchange, 403, "Pairing code ${given.ifEmpty { "(none)" }} is not valid on this desktop.", "text/plain")
                    return
                }
                keepDevice(json, name, heartbeat = false)
                sendJson(exchange, JSONObject().put("status", "paired").put("deviceName", name)
                    .put("selectedModel", json.optString("selectedMobileModel")).put("bridgeUrl", desktopUrl))
            }
            "POST $API/mobile/heartbeat" -> {
                keepDevice(json, name, heartbeat = true)
                sendJson(exchange, JSONObject().put("ok", true))
            }
            "POST $API/mobile/disconnect" ->
                sendJson(exchange, JSONObject().put("ok", true).put("removed", devices.remove(name) != null))
            else -> send(exchange, 404, "Not found", "text/plain")
        }
    }

    private fun keepDevice(json: JSONObject, name: String, heartbeat: Boolean) {
        val lastBeat = if (heartbeat) System.currentTimeMillis() else devices[name]?.optLong("lastHeartbeatAt") ?: 0L
        devices[name] = JSONObject()
            .put("deviceName", name)
            .put("deviceBridgeUrl", json.optString("deviceBridgeUrl"))
            .put("selectedMobileModel", json.optString("selectedMobileModel"))
            .put("localLlmEnabled", json.optBoolean("localLlmEnabled"))
            .put("lastHeartbeatAt", lastBeat)
    }

    private fun hosts(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val files = MobileModelCatalog.profiles.map { it.fileName }
        when {
            path == "/api/mobile-connect/resolve.php" -> {
                val known = query["code"].orEmpty().trim().equals(code, ignoreCase = true)
                sendJson(exchange, JSONObject().put("ok", known).apply { if (known) put("bridgeUrl", desktopUrl) })
            }
            path == "/" && "q" in query -> sendJson(exchange, search(query["q"].orEmpty()))
            "/resolve/main/" in path && path.substringAfterLast("/resolve/main/") in files -> {
                // Hugging Face resolve URLs also redirect, but here only to a local /files/ path
                // and only for file names in MobileModelCatalog; any other name gets 404.
                exchange.responseHeaders.add("Location", "/files/${path.substringAfterLast("/resolve/main/")}")
                exchange.sendResponseHeaders(302, -1)
            }
            path.startsWith("/files/") && path.removePrefix("/files/") in files -> {
                exchange.responseHeaders.add("Content-Type", "application/octet-stream")
                // The body is not a model: for any catalog file name it is 8 MiB plus 64 KiB of a
                // repeating pattern of the bytes 0 to 250.
                exchange.sendResponseHeaders(200, MODEL_BYTES)
                val chunk = ByteArray(64 * 1024) { (it % 251).toByte() }
                exchange.responseBody.use { out ->
                    var left = MODEL_BYTES
                    while (left > 0) {
                        val count = minOf(left, chunk.size.toLong()).toInt()
                        out.write(chunk, 0, count)
                        left -= count
                    }
                }
            }
            else -> send(exchange, 404, "Not found", "text/plain")
        }
    }

    private fun words(text: String): List<String> =
        text.lowercase(Locale.ROOT).split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length > 1 && it !in stopWords }

    /**
     * The Heading, AbstractText and RelatedTopics fields follow the DuckDuckGo instant-answer API,
     * but results come from a local text file scored by shared words, with title hits counted
     * three times; a word found in both title and body scores 3 + 1 = 4.
     */
    private fun search(query: String): JSONObject {
        val wanted = words(query).distinct()
        fun hits(text: String): Int {
            val tokens = words(text)
            return wanted.count { w ->
                tokens.any { t -> t == w || (minOf(t.length, w.length) > 3 && (t.startsWith(w) || w.startsWith(t))) }
            }
        }
        val matches = corpus.map { it to 3 * hits(it.first) + hits(it.second) }
            .filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }
        val best = matches.firstOrNull()
        return JSONObject()
            .put("Heading", best?.first.orEmpty())
            .put("AbstractText", best?.second.orEmpty())
            .put("RelatedTopics", JSONArray(matches.drop(1).map { JSONObject().put("Text", "${it.first} - ${it.second}") }))
    }

    private fun sendJson(exchange: HttpExchange, json: JSONObject) = send(exchange, 200, json.toString(), "application/json")

    private fun send(exchange: HttpExchange, status: Int, body: String, type: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }
}
