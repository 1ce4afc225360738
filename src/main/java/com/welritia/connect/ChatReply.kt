/*
 * Runs one chat turn: fetches a reply for the prompt off the main thread, then records it, or an
 * error message, as an assistant entry and may read it aloud.
 */
package com.welritia.connect

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendChatReply(
    context: Context,
    prompt: String,
    selectedModel: MutableState<String>,
    webSearchEnabled: MutableState<Boolean>,
    chatBusy: MutableState<Boolean>,
    chatMessages: SnapshotStateList<MobileChatMessage>,
    voiceOutput: MobileVoiceOutput,
    voiceEnabled: MutableState<Boolean>
) {
    // The request runs on the IO dispatcher, and the writes below happen back in the caller's
    // context.
    val result = withContext(Dispatchers.IO) {
        sendChatResponse(context, prompt, selectedModel, webSearchEnabled)
    }
    // Cleared before the fold, so the success path and the failure path both leave chat idle.
    chatBusy.value = false
    result.fold(
        onSuccess = { reply ->
            chatMessages.add(MobileChatMessage("assistant", reply))
            if (voiceEnabled.value) {
                voiceOutput.speak(reply)
            }
        },
        onFailure = { error ->
            chatMessages.add(
                MobileChatMessage(
                    "assistant",
                    "Mobile chat failed: ${error.message ?: "Unknown error"}"
                )
            )
        }
    )
}
