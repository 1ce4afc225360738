/*
 * Holds a fixed list of on-device model profiles, each with a download location, file name, RAM
 * thresholds and prompt and output limits, and checks them against a device memory snapshot.
 * compatibilityFor yields one verdict and reason per profile in list order, bestProfileFor filters
 * those verdicts to pick a default, and byId maps a stored id back to a profile.
 */
package com.welritia.connect

object MobileModelCatalog {
    /**
     * Order matters: byId falls back to the first entry, and compatibilityFor reports in this
     * order. Only the first entry sets preferred, and only the 12B entry sets experimental.
     */
    val profiles = listOf(
        MobileModelProfile(
            id = "gemma-4-e2b",
            label = "Gemma 4 E2B",
            downloadUrl = "https://huggingface.co/litert-community/gemma-4-E2B-it-litert-lm/resolve/main/gemma-4-E2B-it.litertlm",
            fileName = "gemma-4-E2B-it.litertlm",
            note = "Recommended balanced mobile profile with stronger quality and multimodal support.",
            minTotalRamBytes = 6L * GIB,
            minFreeRamBytes = 2L * GIB,
            preferred = true,
            maxPromptChars = 1600,
            maxOutputTokens = 160
        ),
        MobileModelProfile(
            id = "gemma-4-e4b",
            label = "Gemma 4 E4B",
            downloadUrl = "https://huggingface.co/litert-community/gemma-4-E4B-it-litert-lm/resolve/main/gemma-4-E4B-it.litertlm",
            fileName = "gemma-4-E4B-it.litertlm",
            note = "Higher quality mobile profile for stronger phones with more memory.",
            minTotalRamBytes = 10L * GIB,
            minFreeRamBytes = 4L * GIB,
            maxPromptChars = 3200,
            maxOutputTokens = 224
        ),
        MobileModelProfile(
            id = "gemma-4-12b",
            label = "Gemma 4 12B",
            downloadUrl = "https://huggingface.co/litert-community/gemma-4-12B-it-litert-lm/resolve/main/gemma-4-12B-it.litertlm",
            fileName = "gemma-4-12B-it.litertlm",
            note = "Experimental high-end Gemma 4 profile for Android devices with very " +
                "large memory. It will only be offered as supported when the phone reports " +
                "enough RAM.",
            minTotalRamBytes = 18L * GIB,
            minFreeRamBytes = 8L * GIB,
            maxPromptChars = 4096,
            maxOutputTokens = 256,
            experimental = true
        ),
        MobileModelProfile(
            id = "qwen2.5-1.5b",
            label = "Qwen2.5 1.5B",
            downloadUrl = "https://huggingface.co/litert-community/Qwen2.5-1.5B-Instruct/resolve/main/Qwen2.5-1.5B-Instruct_seq128_q8_ekv1280.task",
            fileName = "Qwen2.5-1.5B-Instruct_seq128_q8_ekv1280.task",
            note = "Balanced public fallback with a much lighter footprint for phones that struggle with Gemma 4.",
            minTotalRamBytes = 4L * GIB,
            minFreeRamBytes = GIB,
            maxPromptChars = 1600,
            maxOutputTokens = 128
        ),
        MobileModelProfile(
            id = "qwen2.5-0.5b",
            label = "Qwen2.5 0.5B",
            downloadUrl = "https://huggingface.co/litert-community/Qwen2.5-0.5B-Instruct/resolve/main/Qwen2.5-0.5B-Instruct_multi-prefill-seq_q8_ekv1280.task",
            fileName = "Qwen2.5-0.5B-Instruct_multi-prefill-seq_q8_ekv1280.task",
            note = "Smallest public fallback for proving the on-phone bridge when every larger model is unstable.",
            minTotalRamBytes = 2L * GIB,
            minFreeRamBytes = 512L * 1024L * 1024L,
            maxPromptChars = 900,
            maxOutputTokens = 96
        ),
        MobileModelProfile(
            id = "phi-4-mini",
            label = "Phi-4 Mini",
            downloadUrl = "https://huggingface.co/litert-community/Phi-4-mini-instruct/resolve/main/Phi-4-mini-instruct_multi-prefill-seq_q8_ekv1280.task",
            fileName = "Phi-4-mini-instruct_multi-prefill-seq_q8_ekv1280.task",
            note = "Higher-capability public fallback for stronger phones that can handle a larger local runtime.",
            minTotalRamBytes = 8L * GIB,
            minFreeRamBytes = 3L * GIB,
            maxPromptChars = 2400,
            maxOutputTokens = 160
        )
    )

    fun byId(id: String): MobileModelProfile {
        // The argument is trimmed and matched ignoring case, so " Phi-4-Mini " finds phi-4-mini.
        // An empty or unknown id returns the first profile rather than null.
        return profiles.firstOrNull { it.id.equals(id.trim(), ignoreCase = true) } ?: profiles.first()
    }

    fun compatibilityFor(snapshot: RuntimeDeviceSnapshot): List<MobileModelCompatibility> {
        return profiles.map { profile ->
            val totalEnough = snapshot.totalRamBytes >= profile.minTotalRamBytes
            // Free RAM must also cover a 768 MiB safety reserve on top of the profile's minimum.
            val freeEnough = snapshot.freeRamBytes >= profile.minFreeRamBytes + INFERENCE_MEMORY_HEADROOM_BYTES
            // A low-memory report in the snapshot marks every profile unsupported, whatever the
            // RAM figures say.
            val supported = totalEnough && freeEnough && !snapshot.lowMemory
            // Only one reason is given, checked in this order: low memory, then total RAM, then
            // free RAM. A 4 GiB phone asking about Phi-4 Mini gets the total-RAM message even if
            // free RAM is also short. The experimental branch is reached only when every check
            // passes, so a passing 12B profile is supported but carries a warning instead of the
            // ready message.
            val reason = when {
                snapshot.lowMemory ->
                    "Android is reporting low memory right now."
                !totalEnough ->
                    "Needs about ${formatBytes(profile.minTotalRamBytes)} total RAM."
                !freeEnough ->
                    "Needs about ${formatBytes(profile.minFreeRamBytes + INFERENCE_MEMORY_HEADROOM_BYTES)} " +
                        "free RAM before starting, including a safety reserve."
                profile.experimental ->
                    "Experimental high-memory profile. Try only if this phone has enough " +
                        "free RAM and the LiteRT runtime accepts the model format."
                else -> "Ready on this phone."
            }
            MobileModelCompatibility(
                profile = profile,
                supported = supported,
                reason = reason
            )
        }
    }

    fun bestProfileFor(snapshot: RuntimeDeviceSnapshot): MobileModelProfile {
        // Among supported non-experimental profiles, picks the one with the largest free-RAM
        // minimum. Output tokens act as a tiebreak that never decides with this list, since every
        // free-RAM minimum differs. If E2B, Phi-4 Mini and Qwen2.5 1.5B all pass, Phi-4 Mini wins
        // at 3 GiB, and the preferred flag is not consulted.
        return compatibilityFor(snapshot)
            .filter { it.supported && !it.profile.experimental }
            .maxWithOrNull(
                compareBy<MobileModelCompatibility> { it.profile.minFreeRamBytes }
                    .thenBy { it.profile.maxOutputTokens }
            )
            ?.profile
            ?: profiles.minBy { it.minTotalRamBytes }
    }
}
