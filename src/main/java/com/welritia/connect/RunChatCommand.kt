package com.welritia.connect

import android.content.Context

/**
 * Runs a chat turn with the saved model and no web search, passing the prompt through unchanged.
 */
private suspend fun runChatCommand(context: Context, prompt: String) =
    runMobileChatTurn(context, BridgePrefsStore.load(context).selectedModel, prompt, false)
