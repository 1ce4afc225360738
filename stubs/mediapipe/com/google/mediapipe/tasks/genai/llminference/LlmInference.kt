// Stand-in for the on-device LLM engine (not the real MediaPipe): it checks the model file and composes a reply from the prompt.
package com.google.mediapipe.tasks.genai.llminference

import android.content.Context
import java.io.File
import java.io.IOException

class LlmInference private constructor(private val options: LlmInferenceOptions) : AutoCloseable {
    enum class Backend { DEFAULT, CPU, GPU }

    class LlmInferenceOptions private constructor(
        val modelPath: String,
        val maxTokens: Int,
        val preferredBackend: Backend,
    ) {
        class Builder internal constructor() {
            private var modelPath = ""
            private var maxTokens = 512
            private var backend = Backend.DEFAULT

            fun setModelPath(path: String): Builder = apply { modelPath = path }
            fun setMaxTokens(tokens: Int): Builder = apply { maxTokens = tokens }
            fun setPreferredBackend(value: Backend): Builder = apply { backend = value }
            fun build(): LlmInferenceOptions = LlmInferenceOptions(modelPath, maxTokens, backend)
        }

        companion object {
            @JvmStatic
            fun builder(): Builder = Builder()
        }
    }

    private var closed = false

    /** Answers the last "User:" turn (or last paragraph); earlier non-turn lines are context. */
    fun generateResponse(prompt: String): String {
        check(!closed) { "LlmInference has been closed." }
        val text = prompt.trim().removePrefix("...").removeSuffix("Assistant:").trim()
        val lines = text.lines()
        val lastUser = lines.indexOfLast { it.trimStart().startsWith("User:") }
        val split = text.lastIndexOf("\n\n")
        val before = when {
            lastUser >= 0 -> lines.take(lastUser)
            split >= 0 -> text.substring(0, split).lines()
            else -> emptyList()
        }
        val question = when {
            lastUser >= 0 -> lines.drop(lastUser).joinToString(" ").trim().removePrefix("User:")
            else -> text.substring(split + 1)
        }.trim().ifBlank { "(empty message)" }
        val context = before.map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("User:") && !it.startsWith("Assistant:") }
        val keywords = Regex("[\\p{L}\\p{N}']+").findAll(question).map { it.value }
            .filter { it.length > 3 }.distinctBy { it.lowercase() }.take(5).toList()
        // Unlike MediaPipe, no model runs: the reply only quotes the question, its first five
        // distinct words longer than three letters, and the context line that contains the most of
        // them.
        val reply = buildString {
            append("You asked: \"").append(question.take(200)).append("\".")
            if (keywords.isNotEmpty()) append(" Main words: ").append(keywords.joinToString(", ")).append('.')
            context.maxByOrNull { line -> keywords.count { line.contains(it, ignoreCase = true) } }?.let {
                append(" From ${context.size} context line(s): ").append(it.take(160))
            }
        }
        // maxTokens here caps the whitespace-separated words of the reply, not model tokens.
        return reply.split(Regex("\\s+")).take(options.maxTokens.coerceAtLeast(1)).joinToString(" ")
    }

    override fun close() {
        closed = true
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: LlmInferenceOptions): LlmInference {
            val file = File(options.modelPath)
            check(file.isFile) { "Model file not found: ${options.modelPath}" }
            val head = ByteArray(16)
            // Only checks that the file exists and yields at least one byte; the real engine loads
            // the model.
            val read = file.inputStream().use { it.read(head) }
            if (read <= 0) throw IOException("Model file is empty or unreadable: ${options.modelPath}")
            return LlmInference(options)
        }
    }
}
