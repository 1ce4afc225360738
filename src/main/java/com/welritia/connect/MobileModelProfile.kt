/*
 * Describes one downloadable on-device model: where to fetch it, the RAM it needs, and its prompt
 * and output limits.
 */
package com.welritia.connect

data class MobileModelProfile(
    val id: String,
    val label: String,
    val downloadUrl: String,
    val fileName: String,
    val note: String,
    val minTotalRamBytes: Long,
    val minFreeRamBytes: Long,
    val preferred: Boolean = false,
    val maxPromptChars: Int = DEFAULT_MOBILE_PROMPT_CHARS,
    val maxOutputTokens: Int = 128,
    val experimental: Boolean = false,
)
