package com.welritia.connect

import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** The devices that the desktop stand-in keeps, as its status route lists them. */
fun desktopDevices(): JSONArray =
    JSONObject(URL("http://127.0.0.1:11439/api/v1/welritia/connect/status").readText()).getJSONArray("devices")

/** One HTTP call; answers the status code and the body. */
fun call(url: String, body: String? = null): Pair<Int, String> {
    val connection = URL(url).openConnection() as HttpURLConnection
    if (body != null) {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
    }
    val code = connection.responseCode
    val stream = if (code in 200..299) connection.inputStream else connection.errorStream
    return code to stream.bufferedReader().use { it.readText() }
}

/** A host on 127.0.0.1 that answers [json] on every route. */
fun hostAnswering(json: JSONObject): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
        val body = json.toString().toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    start()
}
