/*
 * Runs an HTTP server on the phone, via NanoHTTPD on BRIDGE_PORT, that answers JSON requests for a
 * health report, a tool list, web search, the torch, opening a URL or an app, and a chat
 * completion backed by the on-device model. serve dispatches on method and exact path. POST
 * handlers parse the body with readJsonBody, call a helper that returns a Result, and wrap the
 * output with jsonResponse. Preferences are reloaded from BridgePrefsStore on every request, so
 * the class keeps no cached settings, while counters and the in-flight flag live in
 * BridgeServiceState. Any exception thrown inside a handler, including a rethrown Result failure,
 * becomes a 500 JSON error in the catch block.
 */
package com.welritia.connect

import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import fi.iki.elonen.NanoHTTPD
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only the application context, which it uses for system services, starting activities and
 * loading preferences; everything else is read fresh per request.
 */
class WelritiaBridgeServer(
    private val appContext: Context,
) : NanoHTTPD(BRIDGE_PORT) {
    override fun serve(session: IHTTPSession): Response {
        return try {
            // Paths are compared as exact strings, so a trailing slash, another letter case or a
            // wrong method falls through to the NOT_FOUND branch.
            when {
                session.method == Method.GET && session.uri == "/v1/health" ->
                    jsonResponse(Response.Status.OK, buildHealthPayload())
                session.method == Method.GET && session.uri == "/v1/mcp/tools" ->
                    jsonResponse(Response.Status.OK, buildMcpToolsPayload())
                // A search failure is not an HTTP error here: it still returns 200 with ok true
                // and a "Search failed: ..." text as the result. A missing query is passed on as
                // an empty string.
                session.method == Method.POST && session.uri == "/v1/mcp/search" -> {
                    val body = readJsonBody(session)
                    val query = body.optString("query").trim()
                    val result = mobileWebSearchSummary(query).getOrElse { error ->
                        "Search failed: ${error.message ?: "Unknown error"}"
                    }
                    jsonResponse(Response.Status.OK, JSONObject(mapOf("ok" to true, "result" to result)))
                }
                session.method == Method.POST && session.uri == "/v1/mcp/flashlight" -> {
                    val body = readJsonBody(session)
                    // A missing "enabled" key defaults to true, so an empty body turns the torch
                    // on. A failed torch call is rethrown by getOrThrow and answered by the catch
                    // block as a 500.
                    val enabled = body.optBoolean("enabled", true)
                    setBridgeTorch(enabled).getOrThrow()
                    jsonResponse(Response.Status.OK, JSONObject(mapOf("ok" to true, "enabled" to enabled)))
                }
                session.method == Method.POST && session.uri == "/v1/mcp/open-url" -> {
                    val body = readJsonBody(session)
                    val url = body.optString("url")
                    val opened = openUrlOnPhone(url).getOrThrow()
                    jsonResponse(Response.Status.OK, JSONObject(mapOf("ok" to true, "url" to opened)))
                }
                session.method == Method.POST && session.uri == "/v1/mcp/open-app" -> {
                    val body = readJsonBody(session)
                    // Accepts either key, preferring "packageName" unless it is blank, and echoes
                    // the name trimmed.
                    val packageName = body.optString("packageName").ifBlank { body.optString("package") }
                    launchAppOnPhone(packageName).getOrThrow()
                    jsonResponse(Response.Status.OK, JSONObject(mapOf("ok" to true, "packageName" to packageName.trim())))
                }
                session.method == Method.POST && session.uri == "/v1/chat/completions" -> {
                    val body = readJsonBody(session)
                    // A blank or missing model falls back to the selected model in preferences.
                    // The prefix is then stripped, so "welritia-connect/abc" becomes "abc", and a
                    // bare prefix falls back to the preference again.
                    val requestedModel = body.optString("model").ifBlank { currentPrefs().selectedModel }
                    val modelId = requestedModel.removePrefix("welritia-connect/").trim().ifBlank { currentPrefs().selectedModel }
                    // The prompt budget comes from the catalog profile of the resolved model id.
                    val prompt = flattenMessages(body.optJSONArray("messages"), MobileModelCatalog.byId(modelId).maxPromptChars)
                    val startedAt = System.currentTimeMillis()
                    // Set before the blocking call so the health endpoint can report a generation
                    // in progress.
                    BridgeServiceState.inferenceInFlight = true
                    // runBlocking holds this request's thread until generation finishes, so the
                    // HTTP reply waits for the complete text.
                    val result = runBlocking {
                        MobileLlmRuntime.generateResponse(appContext, modelId, prompt)
                    }
                    // On success the statistics are recorded and the reply takes the
                    // chat.completion shape: one choice at index 0, a "created" time in seconds,
                    // and the model id carrying the prefix again. Upload and download sizes are
                    // UTF-8 byte counts, which exceed the character counts for non-ASCII text.
                    // Token usage is the chars/4 estimate, not a real tokenizer count.
                    result.fold(
                        onSuccess = { responseText ->
                            BridgeServiceState.recordCompletion(
                                promptChars = prompt.length,
                                responseChars = responseText.length,
                                durationMs = System.currentTimeMillis() - startedAt,
                                uploadBytes = prompt.toByteArray(Charsets.UTF_8).size.toLong(),
                                downloadBytes = responseText.toByteArray(Charsets.UTF_8).size.toLong(),
                            )
                            jsonResponse(
                                Response.Status.OK,
                                JSONObject(
                                    mapOf(
                                        "id" to "welritia-connect-${System.currentTimeMillis()}",
                                        "object" to "chat.completion",
                                        "created" to System.currentTimeMillis() / 1000,
                                        "model" to "welritia-connect/$modelId",
                                        "choices" to JSONArray(
                                            listOf(
                                                JSONObject(
                                                    mapOf(
                                                        "index" to 0,
                                                        "finish_reason" to "stop",
                                                        "message" to JSONObject(
                                                            mapOf(
                                                                "role" to "assistant",
                                                                "content" to responseText,
                                                            )
                                                        ),
                                                    )
                                                )
                                            )
                                        ),
                                        "usage" to JSONObject(
                                            mapOf(
                                                "prompt_tokens" to estimateTokenCount(prompt),
                                                "completion_tokens" to estimateTokenCount(responseText),
                                            )
                                        ),
                                    )
                                )
                            )
                        },
                        onFailure = { error ->
                            BridgeServiceState.recordInferenceFailure(
                                error.message ?: "Mobile bridge inference failed."
                            )
                            jsonResponse(
                                Response.Status.INTERNAL_ERROR,
                                JSONObject(
                                    mapOf(
                                        "error" to JSONObject(
                                            mapOf(
                                                "message" to (error.message ?: "Mobile bridge inference failed.")
                                            )
                                        )
                                    )
                                )
                            )
                        }
                    )
                }
                else ->
                    newFixedLengthResponse(
                        Response.Status.NOT_FOUND,
                        "application/json",
                        "{\"error\":\"Not found\"}",
                    )
            }
        } catch (error: Exception) {
            // Catches JSONException from a malformed body, failures rethrown by getOrThrow, and
            // runtime errors from system services, and reports each as a 500 with the message or
            // "Bridge error".
            jsonResponse(
                Response.Status.INTERNAL_ERROR,
                JSONObject(
                    mapOf(
                        "error" to JSONObject(
                            mapOf("message" to (error.message ?: "Bridge error"))
                        )
                    )
                ),
            )
        }
    }

    /**
     * Reloaded on every call, so a preference change takes effect on the next request without
     * restarting the server.
     */
    private fun currentPrefs(): BridgePrefs = BridgePrefsStore.load(appContext)

    /**
     * Combines preferences, a live device memory snapshot and the model catalog into one status
     * object. It queries MobileLlmRuntime for the selected model and again for each catalog
     * profile.
     */
    private fun buildHealthPayload(): JSONObject {
        val prefs = currentPrefs()
        val snapshot = readRuntimeDeviceSnapshot(appContext)
        val compatibility = MobileModelCatalog.compatibilityFor(snapshot)
        val recommended = MobileModelCatalog.bestProfileFor(snapshot)
        val selectedInstalled = MobileLlmRuntime.isInstalled(appContext, prefs.selectedModel)
        val installedCompatible = MobileLlmRuntime.bestInstalledCompatibleModel(appContext, prefs.selectedModel)
        val runnableProfile = MobileLlmRuntime.runnableProfile(appContext, prefs.selectedModel)
        // Prefers the profile the runtime reports as runnable, which may differ from the selected
        // one, and otherwise falls back to the selected id.
        val activeMobileModel = runnableProfile?.id ?: prefs.selectedModel
        val selectedProfile = MobileModelCatalog.byId(prefs.selectedModel)
        // The issue is empty when the local model is disabled or something can run. The "not
        // installed" text appears only when the selected model is missing and no compatible model
        // is installed. Every other case, including a compatible fallback that is installed but
        // not runnable, gets the memory message, worded with the selected profile's label.
        val issue = when {
            !prefs.localLlmEnabled -> ""
            runnableProfile != null -> ""
            !selectedInstalled && installedCompatible == null ->
                "${selectedProfile.label} is not installed on this phone yet."
            else -> "${selectedProfile.label} is installed, but this phone does not have enough free memory to run it safely right now."
        }
        // runtimeReady uses the same test as currentRuntimeReady. mcpReady is constant, and the
        // mcpTools names match those in buildMcpToolsPayload, in the same order.
        return JSONObject(
            mapOf(
                "ok" to true,
                "runtimeReady" to (prefs.localLlmEnabled && runnableProfile != null),
                "inferenceInFlight" to BridgeServiceState.inferenceInFlight,
                "bridgeSocketTimeoutMs" to BRIDGE_SOCKET_TIMEOUT_MS,
                "selectedMobileModel" to prefs.selectedModel,
                "activeMobileModel" to activeMobileModel,
                "recommendedMobileModel" to recommended.id,
                "mcpReady" to true,
                "mcpTools" to JSONArray(
                    listOf(
                        "mobile_web_search",
                        "mobile_voice_output",
                        "mobile_local_chat",
                        "mobile_flashlight",
                        "mobile_open_url",
                        "mobile_open_app",
                    )
                ),
                "bridgeUrl" to localBridgeUrl(),
                "deviceRamTotalBytes" to snapshot.totalRamBytes,
                "deviceRamFreeBytes" to snapshot.freeRamBytes,
                "deviceLowMemory" to snapshot.lowMemory,
                "issue" to issue,
                "modelCompatibility" to JSONArray(
                    compatibility.map {
                        // Each catalog entry reports its own install state and limits, independent
                        // of which model is selected.
                        JSONObject(
                            mapOf(
                                "id" to it.profile.id,
                                "label" to it.profile.label,
                                "supported" to it.supported,
                                "reason" to it.reason,
                                "installed" to MobileLlmRuntime.isInstalled(appContext, it.profile.id),
                                "maxPromptChars" to it.profile.maxPromptChars,
                                "maxOutputTokens" to it.profile.maxOutputTokens,
                                "experimental" to it.profile.experimental,
                            )
                        )
                    }
                )
            )
        )
    }

    /**
     * Returns true only when the local model is enabled in preferences and the runtime reports a
     * runnable profile for the selected model.
     */
    private fun currentRuntimeReady(): Boolean {
        val prefs = currentPrefs()
        return prefs.localLlmEnabled && MobileLlmRuntime.runnableProfile(appContext, prefs.selectedModel) != null
    }

    /**
     * Builds a fixed list of six tool names with descriptions, and it does not vary with device
     * state or preferences.
     */
    private fun buildMcpToolsPayload(): JSONObject =
        JSONObject(
            mapOf(
                "ok" to true,
                "tools" to JSONArray(
                    listOf(
                        JSONObject(
                            mapOf(
                                "name" to "mobile_web_search",
                                "description" to "Search the web from the Android bridge and return short context for the local mobile model.",
                            )
                        ),
                        JSONObject(
                            mapOf(
                                "name" to "mobile_voice_output",
                                "description" to "Speak mobile model replies through the phone voice output when enabled in the app.",
                            )
                        ),
                        JSONObject(
                            mapOf(
                                "name" to "mobile_local_chat",
                                "description" to "Chat directly with the installed on-device mobile LLM.",
                            )
                        ),
                        JSONObject(
                            mapOf(
                                "name" to "mobile_flashlight",
                                "description" to "Turn the Android phone flashlight on or off through the paired mobile bridge.",
                            )
                        ),
                        JSONObject(
                            mapOf(
                                "name" to "mobile_open_url",
                                "description" to "Open a website on the Android phone browser.",
                            )
                        ),
                        JSONObject(
                            mapOf(
                                "name" to "mobile_open_app",
                                "description" to "Open an installed Android app by package name.",
                            )
                        ),
                    )
                ),
            )
        )

    /**
     * runCatching turns the missing-service case, the no-flash case and any camera exception into
     * a failed Result for the caller to rethrow.
     */
    private fun setBridgeTorch(enabled: Boolean): Result<Unit> =
        runCatching {
            val manager = appContext.getSystemService(CameraManager::class.java)
                ?: throw IllegalStateException("Camera service is not available on this phone.")
            // Picks the first camera id whose characteristics report a flash. A null
            // FLASH_INFO_AVAILABLE fails the == true check and is skipped.
            val cameraId = manager.cameraIdList.firstOrNull { candidate ->
                val characteristics = manager.getCameraCharacteristics(candidate)
                characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            } ?: throw IllegalStateException("This phone does not report an available flashlight.")

            manager.setTorchMode(cameraId, enabled)
        }

    private fun openUrlOnPhone(url: String): Result<String> =
        runCatching {
            val normalized = url.trim()
            if (normalized.isBlank()) {
                throw IllegalArgumentException("Open URL requires a url value.")
            }
            val target = if (normalized.startsWith("http://") || normalized.startsWith("https://")) {
                normalized
            } else {
                "https://$normalized"
            }
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity
            // context such as the application context.
            appContext.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(target)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            target
        }

    /**
     * Fails with IllegalArgumentException on a blank name and with IllegalStateException when the
     * package manager returns no launch intent for it.
     */
    private fun launchAppOnPhone(packageName: String): Result<Unit> =
        runCatching {
            val normalized = packageName.trim()
            if (normalized.isBlank()) {
                throw IllegalArgumentException("Open app requires a packageName value.")
            }
            val launchIntent = appContext.packageManager.getLaunchIntentForPackage(normalized)
                ?: throw IllegalStateException("No installed app found for package '$normalized'.")
            appContext.startActivity(
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }

    /**
     * Delegates to the shared deviceBridgeUrl helper, so the health report shows the same address
     * as other callers.
     */
    private fun localBridgeUrl(): String = deviceBridgeUrl(appContext)

    /**
     * Every JSON reply gets a wildcard CORS header. The NOT_FOUND reply in serve is built directly
     * and so carries no such header.
     */
    private fun jsonResponse(status: Response.Status, payload: JSONObject): Response {
        val response = newFixedLengthResponse(status, "application/json", payload.toString())
        response.addHeader("Access-Control-Allow-Origin", "*")
        return response
    }

    /**
     * NanoHTTPD's parseBody stores a non-form request body under the "postData" key. A blank body
     * becomes "{}", so handlers see their defaults, while malformed JSON throws and reaches
     * serve's catch block.
     */
    private fun readJsonBody(session: IHTTPSession): JSONObject {
        val rawBody = mutableMapOf<String, String>()
        session.parseBody(rawBody)
        val body = rawBody["postData"].orEmpty()
        return JSONObject(body.ifBlank { "{}" })
    }

    /**
     * Flattens chat messages into one transcript of "Role: text" blocks ending with "Assistant:".
     * For example, system "Be brief" and user "Hi" give "System: Be brief\n\nUser:
     * Hi\n\nAssistant:". A null or empty array returns "" with no trailing "Assistant:".
     */
    private fun flattenMessages(messages: JSONArray?, maxPromptChars: Int = DEFAULT_MOBILE_PROMPT_CHARS): String {
        if (messages == null || messages.length() == 0) return ""
        val prompt = buildString {
            for (index in 0 until messages.length()) {
                val message = messages.optJSONObject(index) ?: continue
                // A missing or blank role is treated as user.
                val role = message.optString("role").ifBlank { "user" }
                // For array content, only parts typed "text" are kept, joined with no separator.
                // Other parts, such as images, are dropped.
                val contentValue = when (val content = message.opt("content")) {
                    is JSONArray -> buildString {
                        for (contentIndex in 0 until content.length()) {
                            val part = content.optJSONObject(contentIndex)
                            if (part?.optString("type") == "text") {
                                append(part.optString("text"))
                            }
                        }
                    }
                    else -> message.optString("content")
                }.trim()
                // Messages whose text is blank after trimming are skipped entirely, role label
                // included.
                if (contentValue.isBlank()) continue
                // Only the first character is capitalized, so "assistant" becomes "Assistant" and
                // "USER" stays as it is.
                append(role.replaceFirstChar { char -> if (char.isLowerCase()) char.titlecase(Locale.ROOT) else char.toString() })
                append(": ")
                append(contentValue)
                append("\n\n")
            }
            append("Assistant:")
        }.trim()
        if (prompt.length <= maxPromptChars) return prompt
        // Over budget: keep the most recent tail of the conversation.
        val tail = prompt.takeLast((maxPromptChars - 4).coerceAtLeast(200)).trimStart()
        // The tail is sized so that, with the 4-character prefix, the result fits the budget. With
        // 1000 allowed, 996 tail characters plus "... " give 1000. The floor of 200 means a budget
        // of 100 still yields up to 204 characters.
        return "... $tail"
    }

    /**
     * Estimates tokens as length divided by 4 with a minimum of 1: 10 characters give 2, and 3
     * characters or an empty string give 1.
     */
    private fun estimateTokenCount(value: String): Int = (value.length / 4).coerceAtLeast(1)
}
