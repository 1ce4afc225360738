/*
 * Connects the phone to a desktop bridge over HTTP and reports the phone's own state to it.
 * ensureDesktopBridgeUrl finds the desktop address in a fixed order: the cached URL, then the
 * broker lookup, then a scan of the local subnet. A cached or scanned candidate counts only when
 * probeDesktopBridge sees an enabled bridge with the same pairing code, and any newly found
 * address is saved to BridgePrefsStore. Pairing, heartbeats and disconnects POST JSON through
 * postJson, and every GET here goes through getJson; both turn a non-2xx answer into an exception,
 * which the public functions return as a failed Result. A chat turn can put a short web search
 * summary in front of the prompt before the local model runtime is called.
 */
package com.welritia.connect

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.URL
import java.util.Collections
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

private const val PREFS_NAME = "welritia_connect_bridge"

private const val KEY_DESKTOP_BRIDGE_URL = "desktop_bridge_url"

private const val KEY_DEVICE_NAME = "device_name"

private const val KEY_LOCAL_LLM_ENABLED = "local_llm_enabled"

private const val KEY_CCTV_ENABLED = "cctv_enabled"

private const val KEY_CCTV_MOTION_DETECTION = "cctv_motion_detection"

private const val KEY_CCTV_NIGHT_VISION = "cctv_night_vision"

internal const val DEFAULT_MOBILE_PROMPT_CHARS = 1200

private const val CHANNEL_ID = "welritia_connect_bridge"

internal const val NOTIFICATION_ID = 19391

private const val KEY_PAIRING_CODE = "pairing_code"

private const val KEY_SELECTED_MODEL = "selected_model"

/**
 * Port in the phone's own bridge address, which localBridgeUrl builds and which is sent to the
 * desktop.
 */
internal const val BRIDGE_PORT = 13940

/**
 * 900,000 ms is fifteen minutes.
 */
internal const val BRIDGE_SOCKET_TIMEOUT_MS = 900000

/**
 * Port that discoverDesktopBridgeUrl tries on every host of the local subnet.
 */
private const val DESKTOP_BRIDGE_PORT = 11439

internal const val GIB = 1024L * 1024L * 1024L

/**
 * 8 × 1024 × 1024 = 8,388,608 bytes, which is 8 MiB.
 */
internal const val MIN_VALID_MODEL_BYTES = 8L * 1024L * 1024L

/**
 * 768 × 1024 × 1024 = 805,306,368 bytes.
 */
internal const val INFERENCE_MEMORY_HEADROOM_BYTES = 768L * 1024L * 1024L

private const val BROKER_BASE_URL = "https://broker.example/api/mobile-connect"

fun readRuntimeDeviceSnapshot(context: Context): RuntimeDeviceSnapshot {

    val activityManager = context.getSystemService(ActivityManager::class.java)

    val memoryInfo = ActivityManager.MemoryInfo()
    // If the service is missing, MemoryInfo keeps its zero defaults, so the snapshot reports 0
    // bytes and no low-memory flag.
    activityManager?.getMemoryInfo(memoryInfo)

    // Clamping keeps every field non-negative. Used RAM is derived: 8 GB total with 3 GB available
    // gives 5 GB used.
    val totalMemoryBytes = memoryInfo.totalMem.coerceAtLeast(0L)
    val availableMemoryBytes = memoryInfo.availMem.coerceAtLeast(0L)

    return RuntimeDeviceSnapshot(

        totalRamBytes = totalMemoryBytes,

        freeRamBytes = availableMemoryBytes,

        usedRamBytes = (totalMemoryBytes - availableMemoryBytes).coerceAtLeast(0L),

        lowMemory = memoryInfo.lowMemory,

    )

}

fun formatBytes(bytes: Long): String {

    // A size of zero or below gives an empty string, not "0".
    if (bytes <= 0L) return ""

    val kib = 1024.0

    val mib = kib * 1024.0

    val gib = mib * 1024.0

    val value = bytes.toDouble()

    // Thresholds are binary and inclusive. 1023 gives "1023", 1024 gives "1.0 KB" and 1536 gives
    // "1.5 KB". Locale.US keeps the decimal separator a dot.
    return when {

        value >= gib -> String.format(Locale.US, "%.1f GB", value / gib)

        value >= mib -> String.format(Locale.US, "%.1f MB", value / mib)

        value >= kib -> String.format(Locale.US, "%.1f KB", value / kib)

        else -> "$bytes"

    }

}

/**
 * Polls the phone's own /v1/health endpoint until it answers ok:true and returns the base URL that
 * answered. It fails early when BridgeServiceState records a start error.
 */
suspend fun waitForLocalBridgeReady(

    context: Context,

    attempts: Int = 10,

    delayMs: Long = 700L,

): Result<String> = runCatching {

    val bridgeUrl = deviceBridgeUrl(context).trimEnd('/')

    // The error check runs before every probe, so a failed start stops the wait at the next
    // attempt. repeat is inline, so return@runCatching leaves the whole loop with success.
    repeat(attempts) { attempt ->

        if (BridgeServiceState.lastError.isNotBlank()) {

            throw IllegalStateException("The Welritia mobile bridge failed to start: ${BridgeServiceState.lastError}")

        }

        // A refused connection, bad JSON or ok:false all count as not ready instead of ending the
        // wait.
        val ready = runCatching {

            JSONObject(getJson("$bridgeUrl/v1/health")).optBoolean("ok", false)

        }.getOrDefault(false)

        if (ready) {

            return@runCatching bridgeUrl

        }

        // There is no pause after the last try. The defaults give 10 probes and 9 pauses of 700
        // ms, which is 6.3 s of sleep plus the time of each request.
        if (attempt < attempts - 1) {

            delay(delayMs)

        }

    }

    // Reached when no probe succeeded. With attempts set to 0 the code lands here at once.
    throw IllegalStateException(

        "The Welritia mobile bridge did not start on this phone. Keep the app open, allow foreground activity, and try pairing again.",

    )

}

/**
 * Worked out again from the current network interfaces on every call, so it follows network
 * changes.
 */
fun deviceBridgeUrl(context: Context): String = localBridgeUrl()

// The phone's bridge address; disconnectFromDesktop, which has no Context, reads it here too.
private fun localBridgeUrl(): String {

    val localIp = localIPv4Address().orEmpty()

    return "http://$localIp:$BRIDGE_PORT"

}

private fun localIPv4Address(): String? {

    // The first address found wins, in the platform's enumeration order, so the phone has a single
    // answer even with several active interfaces.
    val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null

    return Collections.list(interfaces)

        .asSequence()

        .filter { it.isUp && !it.isLoopback }

        .flatMap { networkInterface ->

            Collections.list(networkInterface.inetAddresses).asSequence()

        }

        .firstNotNullOfOrNull { address ->

            // IPv6 host strings contain ':' and are skipped
            if (!address.isLoopbackAddress) {

                address.hostAddress?.takeIf { !it.contains(":") }

            } else {

                null

            }

        }

}

fun sendHeartbeat(context: Context): Result<Unit> = runCatching {

    val prefs = BridgePrefsStore.load(context)
    val selectedModel = prefs.selectedModel
    val activeProfile = MobileLlmRuntime.runnableProfile(context, selectedModel)

    // runBlocking holds the calling thread until resolution ends, and that can include a full
    // subnet scan. A failed resolution becomes "", so the heartbeat is skipped but still counts as
    // success.
    val desktopBridgeUrl = runBlocking {
        ensureDesktopBridgeUrl(
            context = context,
            pairingCode = prefs.pairingCode,
            currentBridgeUrl = prefs.desktopBridgeUrl,
        ).getOrDefault("")
    }.trim()

    if (desktopBridgeUrl.isBlank()) return@runCatching

    // runtimeReady is true only when the local LLM is on and runnableProfile found a profile.
    // activeMobileModel falls back to the selected id.
    val payload = JSONObject(

        mapOf(

            "deviceName" to prefs.deviceName,

            "deviceModel" to (Build.MODEL ?: "Android"),

            "devicePlatform" to "android ${Build.VERSION.RELEASE ?: "unknown"}",

            "deviceBridgeUrl" to deviceBridgeUrl(context),

            "selectedMobileModel" to selectedModel,

            "activeMobileModel" to (activeProfile?.id ?: selectedModel),

            "localLlmEnabled" to prefs.localLlmEnabled,

            "runtimeReady" to (prefs.localLlmEnabled && activeProfile != null),

        ),

    )

    val endpoint = "${desktopBridgeUrl.trimEnd('/')}/api/v1/welritia/connect/mobile/heartbeat"

    postJson(
        target = endpoint,
        payload = payload.toString(),
    )
    // This line runs only after a 2xx answer, because postJson throws on any other answer.
    BridgeServiceState.recordBridgeConfirmed()

}

suspend fun ensureDesktopBridgeUrl(
    context: Context,
    pairingCode: String,
    currentBridgeUrl: String = BridgePrefsStore.load(context).desktopBridgeUrl,
): Result<String> = runCatching {

    // The code is upper-cased here because probeDesktopBridge upper-cases the code the desktop
    // reports, and the two must match exactly.
    val trimmedPairingCode = pairingCode.trim().uppercase(Locale.ROOT)

    val cachedBridgeUrl = currentBridgeUrl.trim()

    if (cachedBridgeUrl.isNotEmpty()) {

        // A cached address that still answers is returned without being saved again.
        probeDesktopBridge(cachedBridgeUrl, trimmedPairingCode)?.let { return@runCatching it }

    }

    val brokerResolved = resolveDesktopBridgeUrlFromBroker(trimmedPairingCode)

    if (!brokerResolved.isNullOrBlank()) {

        // The probe can return the bridge's self-reported URL, and that value is saved rather than
        // the broker's.
        probeDesktopBridge(brokerResolved, trimmedPairingCode)?.let { resolved ->

            val prefs = BridgePrefsStore.load(context)

            BridgePrefsStore.save(context, prefs.copy(desktopBridgeUrl = resolved))

            return@runCatching resolved

        }

        // When the probe fails, the broker's answer is still saved and returned, unverified.
        val prefs = BridgePrefsStore.load(context)

        BridgePrefsStore.save(context, prefs.copy(desktopBridgeUrl = brokerResolved))

        return@runCatching brokerResolved

    }

    val discovered = discoverDesktopBridgeUrl(trimmedPairingCode)

    if (discovered.isNullOrBlank()) {

        // runCatching turns this exception into the failed Result that callers receive.
        throw IllegalArgumentException(

            "Could not find your Welritia desktop bridge yet. Make sure Welritia Connect is on, your pairing code is fresh, and both devices can reach the same network.",

        )

    }

    val prefs = BridgePrefsStore.load(context)
    BridgePrefsStore.save(context, prefs.copy(desktopBridgeUrl = discovered))
    discovered

}

private fun resolveDesktopBridgeUrlFromBroker(pairingCode: String): String? {

    if (pairingCode.isBlank()) return null

    // Network errors, non-2xx answers and bad JSON all become null through getOrNull, so the
    // caller goes on to the next step.
    return runCatching {

        val response = JSONObject(
            getJson(
                "${BROKER_BASE_URL}/resolve.php?code=${java.net.URLEncoder.encode(pairingCode, "UTF-8")}"
            )
        )

        if (!response.optBoolean("ok", false)) return@runCatching null

        response.optString("bridgeUrl").trim().ifBlank { null }

    }.getOrNull()

}

private suspend fun discoverDesktopBridgeUrl(pairingCode: String): String? = coroutineScope {

    val ip = localIPv4Address() ?: return@coroutineScope null

    val parts = ip.split(".")

    // Only a four-part dotted string can be split into a subnet prefix and a host number.
    if (parts.size != 4) return@coroutineScope null

    val subnetPrefix = parts.take(3).joinToString(".")

    val currentHost = parts[3].toIntOrNull()

    // Common host numbers first, then the rest of the subnet
    val orderedHosts = buildList {

        // For an address ending in .10, the list starts 1, 2, 20, 30 and so on, leaving out 10.
        // The other hosts then follow in ascending order, 253 in all, and the host !in this check
        // keeps duplicates out.
        listOf(1, 2, 10, 20, 30, 40, 50, 60, 100, 150, 200, 254).forEach { host ->

            if ((currentHost == null || host != currentHost) && host in 1..254) add(host)

        }

        (1..254).forEach { host ->

            if ((currentHost == null || host != currentHost) && host !in this) add(host)

        }

    }

    // 253 hosts in groups of 24 make 11 groups. Each group is awaited in full before any match is
    // returned, so a hit waits for its slowest neighbour, up to about 6.5 s (2.5 s connect plus 4
    // s read).
    orderedHosts

        .chunked(24)

        .forEach { chunk ->

            val deferred = chunk.map { host ->

                async(Dispatchers.IO) {

                    probeDesktopBridge(

                        baseUrl = "http://$subnetPrefix.$host:$DESKTOP_BRIDGE_PORT",

                        pairingCode = pairingCode,

                    )

                }

            }

            deferred.awaitAll().firstOrNull { !it.isNullOrBlank() }?.let { return@coroutineScope it }

        }

    null

}

private fun probeDesktopBridge(baseUrl: String, pairingCode: String): String? = runCatching {

    val response = JSONObject(getJson("${baseUrl.trimEnd('/')}/api/v1/welritia/connect/status"))

    val resolvedCode = response.optString("pairingCode").trim().uppercase(Locale.ROOT)

    // A bridge whose enabled flag is off is rejected, even if its code matches.
    if (!response.optBoolean("enabled", false)) return@runCatching null

    // A blank pairing code skips this check, so any enabled bridge is accepted.
    if (pairingCode.isNotBlank() && resolvedCode != pairingCode) {

        return@runCatching null

    }

    // A status answer without a bridgeUrl falls back to the probed base address.
    response.optString("bridgeUrl").trim().ifBlank { baseUrl.trimEnd('/') }

}.getOrNull()

private fun getJson(target: String): String {

    val connection = (URL(target).openConnection() as HttpURLConnection).apply {

        requestMethod = "GET"

        // The short timeouts let scan probes to silent hosts give up quickly.
        connectTimeout = 2500

        readTimeout = 4000

        setRequestProperty("Accept", "application/json")

        setRequestProperty("User-Agent", "WelritiaConnect/1.0")

    }

    return try {

        // For error codes, a missing errorStream falls back to inputStream, and HttpURLConnection
        // throws an IOException from that for 4xx and 5xx codes.
        val stream = if (connection.responseCode in 200..299) {

            connection.inputStream

        } else {

            connection.errorStream ?: connection.inputStream

        }

        val body = InputStreamReader(stream).use { reader -> reader.readText() }

        // The error body becomes the exception message, so a server's explanation reaches the
        // caller's Result.
        if (connection.responseCode !in 200..299) {

            throw IllegalStateException(body.ifBlank { "Request failed with ${connection.responseCode}" })

        }

        body

    } finally {

        // Runs in finally, so the connection is released even when reading or the status check
        // throws.
        connection.disconnect()

    }

}

fun postJson(target: String, payload: String): String {

    val connection = (URL(target).openConnection() as HttpURLConnection).apply {

        requestMethod = "POST"

        setRequestProperty("Content-Type", "application/json")

        setRequestProperty("Accept", "application/json")

        setRequestProperty("User-Agent", "WelritiaConnect/1.0")

        doOutput = true

        // These are longer than getJson's timeouts because these calls go to a known desktop, not
        // to scan guesses.
        connectTimeout = 15000

        readTimeout = 30000

    }

    return try {

        // The body is written and closed before responseCode is read, which is when the request
        // completes.
        connection.outputStream.use { output ->

            output.write(payload.toByteArray(Charsets.UTF_8))

            output.flush()

        }

        val stream = if (connection.responseCode in 200..299) {

            connection.inputStream

        } else {

            connection.errorStream ?: connection.inputStream

        }

        val body = InputStreamReader(stream).use { reader -> reader.readText() }

        if (connection.responseCode !in 200..299) {

            throw IllegalStateException(body.ifBlank { "Request failed with ${connection.responseCode}" })

        }

        body

    } finally {

        connection.disconnect()

    }

}

fun mobileWebSearchSummary(query: String): Result<String> = runCatching {

    val cleanQuery = query.trim()

    if (cleanQuery.isBlank()) {

        throw IllegalArgumentException("Search query is empty.")

    }

    // Only the first 180 characters of the trimmed query are sent.
    val encoded = java.net.URLEncoder.encode(cleanQuery.take(180), "UTF-8")

    val response = JSONObject(

        getJson("https://api.duckduckgo.com/?q=$encoded&format=json&no_html=1&skip_disambig=1")

    )

    val abstractText = response.optString("AbstractText").trim()

    val heading = response.optString("Heading").trim()

    val relatedTopics = response.optJSONArray("RelatedTopics")

    val relatedSummary = buildString {

        if (relatedTopics != null) {

            // Only the first three entries are looked at. An entry that is not an object, or whose
            // text is blank, still uses up one of the three.
            for (index in 0 until relatedTopics.length().coerceAtMost(3)) {

                val item = relatedTopics.optJSONObject(index) ?: continue

                val text = item.optString("Text").trim()

                if (text.isBlank()) continue

                append("- ")

                append(text.take(220))

                append('\n')

            }

        }

    }.trim()

    // A heading with no abstract but with topics gives "Heading", a blank line, then "- topic"
    // lines, because both the heading's newline and the separator are added.
    val summary = buildString {

        if (heading.isNotBlank()) {

            append(heading)

            append('\n')

        }

        if (abstractText.isNotBlank()) {

            append(abstractText)

        }

        if (relatedSummary.isNotBlank()) {

            if (isNotEmpty()) append('\n')

            append(relatedSummary)

        }

    }.trim()

    // An empty answer still succeeds, with a message that names the query.
    if (summary.isBlank()) {

        "No concise web summary was returned for '$cleanQuery'."

    } else {

        summary

    }

}

fun autoDeviceName(): String = Build.MODEL ?: "Android phone"

fun pairWithDesktop(
    bridgeUrl: String,
    pairingCode: String,
    deviceName: String,
    model: String,
    localLlmEnabled: Boolean,
    context: Context,
): Result<ConnectResponse> = runCatching {

    // The code is trimmed and upper-cased the same way as in ensureDesktopBridgeUrl.
    val payload = JSONObject(

        mapOf(

            "pairingCode" to pairingCode.trim().uppercase(Locale.ROOT),

            "deviceName" to deviceName,

            "deviceModel" to (Build.MODEL ?: "Android"),

            "devicePlatform" to "android ${Build.VERSION.RELEASE ?: "unknown"}",

            "deviceBridgeUrl" to deviceBridgeUrl(context),

            "selectedMobileModel" to model,

            "localLlmEnabled" to localLlmEnabled,

        ),

    )

    // An answer outside 2xx throws from postJson with the desktop's message.
    val response = JSONObject(
        postJson(
            target = "${bridgeUrl.trim().trimEnd('/')}/api/v1/welritia/connect/mobile/pair",
            payload = payload.toString(),
        )
    )

    // deviceName and selectedModel fall back to the values passed in when the desktop leaves those
    // keys out.
    ConnectResponse(

        status = response.optString("status"),

        deviceName = response.optString("deviceName", deviceName),

        selectedModel = response.optString("selectedModel", model),

        bridgeUrl = response.optString("bridgeUrl").trim(),

    )

}

fun disconnectFromDesktop(bridgeUrl: String): Result<Unit> = runCatching {

    if (bridgeUrl.isBlank()) {

        throw IllegalArgumentException("No Welritia desktop bridge is set.")

    }

    // The phone is named by autoDeviceName and its current local address, not by the name saved in
    // BridgePrefsStore.
    val payload = JSONObject(

        mapOf(

            "deviceName" to autoDeviceName(),

            "deviceBridgeUrl" to localBridgeUrl(),

        ),

    )

    // The response body is thrown away. Success means only that the desktop answered with a 2xx
    // code.
    postJson(
        target = "${bridgeUrl.trim().trimEnd('/')}/api/v1/welritia/connect/mobile/disconnect",
        payload = payload.toString(),
    )

}

suspend fun runMobileChatTurn(
    context: Context,
    selectedId: String,
    prompt: String,
    webSearchEnabled: Boolean,
): Result<String> {

    // A failed search is left out, and the turn goes on with the prompt alone.
    val searchSummary = if (webSearchEnabled) mobileWebSearchSummary(prompt).getOrDefault("") else ""

    // When there are search results, the model gets them first, then a blank line, then the prompt
    // after "User: ".
    val fullPrompt = if (searchSummary.isBlank()) {

        prompt

    } else {

        "Web search results:\n$searchSummary\n\nUser: $prompt"

    }

    return MobileLlmRuntime.generateResponse(context, selectedId, fullPrompt)

}
