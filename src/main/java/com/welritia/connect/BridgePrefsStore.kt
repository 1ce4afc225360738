/*
 * Keeps the bridge settings in one private SharedPreferences file. load reads every key into a
 * BridgePrefs, with a default for each key, and save writes the same eight keys back. Both methods
 * must use the same file name and keys, or load silently falls back to its defaults.
 */
package com.welritia.connect

import android.content.Context
import android.os.Build

object BridgePrefsStore {
    fun load(context: Context): BridgePrefs {
        // getString can return null, so orEmpty turns a missing value into an empty string. An
        // install that was never paired gets an empty bridge URL and pairing code.
        val prefs = context.getSharedPreferences("welritia_connect_bridge", Context.MODE_PRIVATE)
        return BridgePrefs(
            desktopBridgeUrl = prefs.getString("desktop_bridge_url", "").orEmpty(),
            pairingCode = prefs.getString("pairing_code", "").orEmpty(),
            deviceName = prefs.getString("device_name", Build.MODEL ?: "Android phone").orEmpty(),
            selectedModel = prefs.getString("selected_model", "gemma-4-e2b").orEmpty(),
            localLlmEnabled = prefs.getBoolean("local_llm_enabled", true),
            cctvEnabled = prefs.getBoolean("cctv_enabled", false),
            cctvNightVision = prefs.getBoolean("cctv_night_vision", false),
            cctvMotionDetection = prefs.getBoolean("cctv_motion_detection", false),
        )
    }

    fun save(context: Context, prefsValue: BridgePrefs) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // load right after save in the same process sees the new values.
        context.getSharedPreferences("welritia_connect_bridge", Context.MODE_PRIVATE)
            .edit()
            .putString("desktop_bridge_url", prefsValue.desktopBridgeUrl)
            .putString("pairing_code", prefsValue.pairingCode)
            .putString("device_name", prefsValue.deviceName)
            .putString("selected_model", prefsValue.selectedModel)
            .putBoolean("local_llm_enabled", prefsValue.localLlmEnabled)
            .putBoolean("cctv_enabled", prefsValue.cctvEnabled)
            .putBoolean("cctv_night_vision", prefsValue.cctvNightVision)
            .putBoolean("cctv_motion_detection", prefsValue.cctvMotionDetection)
            .apply()
    }
}
