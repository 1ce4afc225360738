/*
 * Holds one chat entry as a role string and its text.
 */
package com.welritia.connect

data class MobileChatMessage(
    val role: String,
    val content: String
)
