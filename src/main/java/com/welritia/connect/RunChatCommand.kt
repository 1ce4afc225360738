package com.welritia.connect

import android.content.Context

/**
 * Delegates to runLocalChatCommand and passes the prompt through unchanged.
 */
private suspend fun runChatCommand(context: Context, prompt: String) = runLocalChatCommand(context, prompt)
