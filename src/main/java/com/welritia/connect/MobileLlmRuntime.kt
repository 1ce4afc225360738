/*
 * Downloads on-device language models into app storage, picks which installed model the phone can
 * run, and generates replies through one cached MediaPipe LlmInference engine. generateResponse
 * takes a mutex, builds an ordered candidate list and tries each profile through
 * generateWithProfile, which reuses the engine only while currentModelId matches. installModel
 * streams the download into a ".download" file next to the target via downloadToFile and
 * openDownloadConnection, checks its size, then moves it into place. A model file counts as usable
 * only when it is a regular file of at least minimumHealthyModelBytes, a check repeated at
 * install, lookup and generation time.
 */
package com.welritia.connect

import android.content.Context
import com.google.mediapipe.tasks.genai.llminference.LlmInference
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object MobileLlmRuntime {
    private const val minimumHealthyModelBytes = MIN_VALID_MODEL_BYTES

    /**
     * Held for the whole of generateResponse, which is the only path that calls resetInference or
     * generateWithProfile, so inference and currentModelId change only under this lock.
     */
    private val mutex = Mutex()
    private var inference: LlmInference? = null
    private var currentModelId: String? = null

    /**
     * mkdirs runs on every call and its result is ignored, so an existing directory is fine.
     */
    fun modelDirectory(context: Context): File =
        File(context.filesDir, "models").apply { mkdirs() }

    fun installedModelFile(context: Context, modelId: String): File {
        val profile = MobileModelCatalog.byId(modelId)
        return File(modelDirectory(context), profile.fileName)
    }

    fun isInstalled(context: Context, modelId: String): Boolean {
        val modelFile = installedModelFile(context, modelId)
        // A truncated download smaller than the threshold reads as not installed, which lets
        // installModel download it again.
        return modelFile.isFile && modelFile.length() >= minimumHealthyModelBytes
    }

    private fun resetInference() {
        // A failure while closing is swallowed so the fields are still cleared and the next call
        // builds a fresh engine.
        runCatching { inference?.close() }
        inference = null
        currentModelId = null
    }

    /**
     * Orders by largest RAM need, then largest output token limit, and only then prefers the
     * requested id, since true sorts first when descending. The preferred model therefore wins
     * only a tie on both numbers. Returns null when no supported model is installed.
     */
    fun bestInstalledCompatibleModel(context: Context, preferredModelId: String): MobileModelProfile? {
        val snapshot = readRuntimeDeviceSnapshot(context)
        return MobileModelCatalog.compatibilityFor(snapshot)
            .filter { it.supported && isInstalled(context, it.profile.id) }
            .sortedWith(
                compareByDescending<MobileModelCompatibility> { it.profile.minFreeRamBytes }
                    .thenByDescending { it.profile.maxOutputTokens }
                    .thenByDescending { it.profile.id.equals(preferredModelId, ignoreCase = true) },
            )
            .firstOrNull()
            ?.profile
    }

    /**
     * Keeps the requested model when it is installed and the catalog marks it supported. If it is
     * missing from the compatibility list, the null check sends it to the fallback.
     */
    fun runnableProfile(context: Context, preferredModelId: String): MobileModelProfile? {
        val preferred = MobileModelCatalog.byId(preferredModelId)
        val preferredCompatibility = MobileModelCatalog.compatibilityFor(readRuntimeDeviceSnapshot(context))
            .firstOrNull { it.profile.id == preferred.id }
        if (isInstalled(context, preferred.id) && preferredCompatibility?.supported == true) {
            return preferred
        }
        return bestInstalledCompatibleModel(context, preferredModelId)
    }

    fun bestSafeProfile(context: Context): MobileModelProfile =
        MobileModelCatalog.bestProfileFor(readRuntimeDeviceSnapshot(context))

    /**
     * Skips experimental profiles and does not check installation. Picks the highest RAM need,
     * then tokens, or null when nothing is supported.
     */
    fun strongestSafeProfile(context: Context): MobileModelProfile? =
        MobileModelCatalog.compatibilityFor(readRuntimeDeviceSnapshot(context))
            .filter { it.supported && !it.profile.experimental }
            .maxWithOrNull(
                compareBy<MobileModelCompatibility> { it.profile.minFreeRamBytes }
                    .thenBy { it.profile.maxOutputTokens },
            )
            ?.profile

    suspend fun installModel(
        context: Context,
        modelId: String,
        onStatus: (String) -> Unit = {},
    ): Result<File> = runCatching {
        val profile = MobileModelCatalog.byId(modelId)
        val target = installedModelFile(context, profile.id)
        if (target.isFile && target.length() >= minimumHealthyModelBytes) {
            onStatus("Model already installed.")
            return@runCatching target
        }

        // Here the target is either missing or below the size threshold, so any leftover is
        // removed before downloading.
        if (target.exists()) {
            target.delete()
        }
        target.parentFile?.mkdirs()

        // Kept in the same directory as the target, so the later rename does not cross folders and
        // a failed download never leaves a half-written file under the real name.
        val tempFile = File(target.parentFile, "${profile.fileName}.download")
        try {
            onStatus("Downloading ${profile.label}...")
            downloadToFile(profile.downloadUrl, tempFile) { progress ->
                onStatus("Downloading ${profile.label}... $progress")
            }
            if (!tempFile.isFile || tempFile.length() < minimumHealthyModelBytes) {
                throw IllegalArgumentException("${profile.label} download finished, but the model file was incomplete. Please retry.")
            }
        } catch (error: Throwable) {
            tempFile.delete()
            throw error
        }

        if (target.exists()) {
            target.delete()
        }
        // When renameTo fails, the file is copied and the temp removed, so the target ends up in
        // place either way.
        if (!tempFile.renameTo(target)) {
            tempFile.copyTo(target, overwrite = true)
            tempFile.delete()
        }
        onStatus("${profile.label} installed.")
        target
    }

    /**
     * The limit is never below 320 characters. Overlong prompts keep their end and drop the start.
     * For example, maxPromptChars 1000 with a 1500-character prompt gives "... " plus the last 996
     * characters, with leading whitespace trimmed.
     */
    private fun clampPrompt(profile: MobileModelProfile, prompt: String): String {
        val maxChars = profile.maxPromptChars.coerceAtLeast(320)
        val clean = prompt.trim()
        if (clean.length <= maxChars) {
            return clean
        }
        val keepChars = (maxChars - 4).coerceAtLeast(200)
        return "... " + clean.takeLast(keepChars).trimStart()
    }

    /**
     * The runnable profile comes first, then every supported installed profile from lightest RAM
     * need upward. distinctBy keeps the first occurrence, so the runnable one is not tried twice.
     */
    private fun candidateProfiles(context: Context, requestedProfile: MobileModelProfile): List<MobileModelProfile> {
        val safeInstalled = MobileModelCatalog.compatibilityFor(readRuntimeDeviceSnapshot(context))
            .filter { it.supported && isInstalled(context, it.profile.id) }
            .map { it.profile }
            .sortedBy { it.minFreeRamBytes }

        return buildList {
            runnableProfile(context, requestedProfile.id)?.let(::add)
            addAll(safeInstalled)
        }.distinctBy { it.id }
    }

    private fun generateWithProfile(
        context: Context,
        profile: MobileModelProfile,
        prompt: String,
    ): String {
        val modelFile = installedModelFile(context, profile.id)
        if (!modelFile.isFile || modelFile.length() < minimumHealthyModelBytes) {
            throw IllegalArgumentException("${profile.label} is not fully installed on this phone yet.")
        }

        // The engine is rebuilt only when the model changes or none is loaded. It always runs on
        // the CPU backend with the profile's output token limit.
        if (currentModelId != profile.id || inference == null) {
            resetInference()
            val options = LlmInference.LlmInferenceOptions.builder()
                .setModelPath(modelFile.absolutePath)
                .setMaxTokens(profile.maxOutputTokens)
                .setPreferredBackend(LlmInference.Backend.CPU)
                .build()
            inference = LlmInference.createFromOptions(context, options)
            currentModelId = profile.id
        }

        // A null or blank reply becomes an exception, so generateResponse treats it like any other
        // failure and moves on to the next candidate.
        return inference
            ?.generateResponse(clampPrompt(profile, prompt))
            ?.trim()
            .orEmpty()
            .ifBlank {
                throw IllegalArgumentException("The mobile model returned an empty response. Try the recommended model.")
            }
    }

    suspend fun generateResponse(
        context: Context,
        modelId: String,
        prompt: String,
    ): Result<String> = runCatching {
        mutex.withLock {
            val snapshot = readRuntimeDeviceSnapshot(context)
            val requestedProfile = MobileModelCatalog.byId(modelId)
            val requestedCompatibility = MobileModelCatalog.compatibilityFor(snapshot)
                .firstOrNull { it.profile.id == requestedProfile.id }

            val candidates = candidateProfiles(context, requestedProfile)
            // With no installed supported model, the error gives the requested model's reason and
            // names the catalog's best profile if it is a different one.
            if (candidates.isEmpty()) {
                val recommended = MobileModelCatalog.bestProfileFor(snapshot)
                val fallbackMessage = buildString {
                    append(requestedProfile.label)
                    append(" is not safe to run on this phone right now. ")
                    append(requestedCompatibility?.reason ?: "The current model is not ready.")
                    if (!recommended.id.equals(requestedProfile.id, ignoreCase = true)) {
                        append(" Try ")
                        append(recommended.label)
                        append(" instead.")
                    }
                }
                throw IllegalStateException(fallbackMessage)
            }

            val failures = mutableListOf<String>()
            // The first success returns straight out of withLock. Each failure is recorded and the
            // engine is reset so the next candidate starts clean.
            candidates.forEach { profile ->
                try {
                    return@withLock generateWithProfile(context, profile, prompt)
                } catch (error: Throwable) {
                    val message = error.message ?: error.javaClass.simpleName
                    failures.add("${profile.label}: $message")
                    resetInference()
                }
            }

            // All failure messages are joined and cut to 520 characters.
            throw IllegalStateException(
                "Welritia Connect could not complete the reply on this phone. " +
                    failures.joinToString(" | ").take(520),
            )
        }
    }

    /**
     * Redirects are followed by hand, up to hop 7. The call carrying redirects = 8 throws before
     * opening anything.
     */
    private fun openDownloadConnection(url: String, redirects: Int = 0): HttpURLConnection {
        if (redirects >= 8) {
            throw IllegalArgumentException("Download failed after too many redirects.")
        }

        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            connectTimeout = 60_000
            // A 15-minute read timeout allows slow stretches in large model downloads. The connect
            // timeout is 60 seconds.
            readTimeout = 15 * 60_000
            setRequestProperty("User-Agent", "WelritiaConnect/1.0")
            setRequestProperty("Accept", "*/*")
        }

        return try {
            val code = connection.responseCode
            // Any non-redirect status, errors included, returns the live connection for
            // downloadToFile to inspect.
            if (code !in listOf(
                    HttpURLConnection.HTTP_MOVED_PERM,
                    HttpURLConnection.HTTP_MOVED_TEMP,
                    HttpURLConnection.HTTP_SEE_OTHER,
                    307,
                    308,
                )
            ) {
                connection
            } else {
                val nextLocation = connection.getHeaderField("Location").orEmpty().trim()
                if (nextLocation.isBlank()) {
                    throw IllegalArgumentException("Download failed because the model host did not provide a redirect target.")
                }
                val currentUri = URI(url)
                // Relative Location values are resolved against the current URL.
                val nextUri = currentUri.resolve(nextLocation)
                // Going from https to any other scheme is rejected, while http to https is
                // allowed.
                if (currentUri.scheme.equals("https", ignoreCase = true) &&
                    !nextUri.scheme.equals("https", ignoreCase = true)
                ) {
                    throw IllegalArgumentException("Download failed because the model host redirected to an unencrypted address.")
                }
                val nextUrl = nextUri.toString()
                // The redirecting connection is closed before the recursive call opens the next
                // one.
                connection.disconnect()
                openDownloadConnection(nextUrl, redirects + 1)
            }
        } catch (error: Exception) {
            connection.disconnect()
            throw error
        }
    }

    private fun downloadToFile(
        url: String,
        target: File,
        onProgress: (String) -> Unit,
    ) {
        val connection = openDownloadConnection(url)
        try {
            // The status line was already read in openDownloadConnection, so this returns the same
            // code.
            val httpCode = connection.responseCode
            if (httpCode !in 200..299) {
                // The error body is best effort. A read failure or a missing stream yields an
                // empty string, and the text is capped at 400 characters.
                val errorText = runCatching {
                    connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                }.getOrDefault("").take(400)
                throw IllegalStateException(
                    when {
                        errorText.isBlank() && httpCode == 401 ->
                            "Download failed because this model file is not publicly available right now."
                        errorText.isBlank() ->
                            "Download failed with HTTP $httpCode."
                        else ->
                            "Download failed with HTTP $httpCode: $errorText"
                    },
                )
            }

            // This is -1 when the server sends no length, and then no progress is reported.
            val totalBytes = connection.contentLengthLong
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var written = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) {
                            break
                        }
                        output.write(buffer, 0, read)
                        written += read
                        if (totalBytes > 0L) {
                            // Reported after every buffer write, so the same value repeats. For
                            // example, 52,428,800 of 104,857,600 bytes gives "50%".
                            val percent = ((written * 100L) / totalBytes).coerceIn(0L, 100L)
                            onProgress("$percent%")
                        }
                    }
                }
            }
        } finally {
            // Runs on success and on error, so the connection is always released.
            connection.disconnect()
        }
    }
}
