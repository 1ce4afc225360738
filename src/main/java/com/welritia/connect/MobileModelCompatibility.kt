/*
 * Pairs a model profile with whether this device can run it and a readable reason.
 */
package com.welritia.connect

data class MobileModelCompatibility(
    val profile: MobileModelProfile,
    val supported: Boolean,
    val reason: String
)
