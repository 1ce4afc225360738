/*
 * Draws the single Welritia Connect screen: pairing with the desktop, picking and installing a
 * mobile model, chatting, and live bridge statistics. Each piece of UI state is a remembered
 * MutableState that is created here and passed by reference into suspend handlers such as
 * pairWithDesktopBridge, installModelLaunch and sendChatReply. Each handler writes its results
 * back into those states, and Compose redraws from them. Every button sets its busy flag before it
 * launches its handler, and the handler is the one that clears it again. A one-second loop copies
 * BridgeServiceState into Compose state, because the service updates those values outside Compose.
 */
package com.welritia.connect

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun WelritiaConnectChatScreen(launchConfig: WelritiaConnectLaunchConfig?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Saved settings first, then the deep link's values where it gives them.
    val saved = remember { BridgePrefsStore.load(context) }
    // ifBlank { null } makes a blank deep-link value count as missing. A link with pairingCode=""
    // or no link at all (launchConfig null) both fall back to the saved value.
    val bridgeUrl = remember { mutableStateOf(launchConfig?.bridgeUrl?.ifBlank { null } ?: saved.desktopBridgeUrl) }
    val pairingCode = remember { mutableStateOf(launchConfig?.pairingCode?.ifBlank { null } ?: saved.pairingCode) }
    val selectedModel = remember { mutableStateOf(launchConfig?.selectedModel?.ifBlank { null } ?: saved.selectedModel) }
    // The local LLM switch is taken only from saved settings; a deep link cannot change it.
    val localLlmEnabled = remember { mutableStateOf(saved.localLlmEnabled) }
    // Starts false every time the screen opens; only a pairing handler sets it true.
    val connected = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val statusText = remember { mutableStateOf("") }
    val modelStatus = remember { mutableStateOf("") }
    val webSearchEnabled = remember { mutableStateOf(false) }
    val voiceEnabled = remember { mutableStateOf(false) }
    val chatBusy = remember { mutableStateOf(false) }
    // A snapshot state list, so adding a message redraws the chat section.
    val chatMessages = remember { mutableStateListOf<MobileChatMessage>() }
    val prompt = remember { mutableStateOf("") }
    val voiceOutput = remember { MobileVoiceOutput(context) }
    // VoiceOutputDisposer supplies the DisposableEffectResult, which ties its cleanup to this
    // screen leaving composition; keying on voiceOutput reruns it only if that remembered instance
    // changes.
    DisposableEffect(voiceOutput) { VoiceOutputDisposer(voiceOutput) }
    // The service updates its stats outside Compose, so they are read again every second.
    val stats = remember { mutableStateOf(BridgeServiceState.snapshot()) }
    // Keyed on Unit, so it starts once and is cancelled when the screen leaves composition; delay
    // is the suspension point where that cancellation ends the endless loop.
    LaunchedEffect(Unit) {
        while (true) {
            stats.value = BridgeServiceState.snapshot()
            delay(1_000L)
        }
    }
    // Neither of these is wrapped in remember, so both are worked out again whenever this function
    // body recomposes.
    val compatibility = MobileModelCatalog.compatibilityFor(readRuntimeDeviceSnapshot(context))
    val recommended = MobileLlmRuntime.bestSafeProfile(context)

    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painterResource(R.drawable.welritia_connect_logo),
                    contentDescription = "Welritia Connect logo",
                    modifier = Modifier.size(48.dp),
                )
                Text("Welritia Connect", Modifier.padding(start = 12.dp), style = MaterialTheme.typography.headlineSmall)
            }
            Text(if (connected.value) "Paired with Welritia desktop." else "Not paired.")
            OutlinedTextField(
                value = pairingCode.value,
                onValueChange = { pairingCode.value = it },
                label = { Text("Pairing code") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = bridgeUrl.value,
                onValueChange = { bridgeUrl.value = it },
                label = { Text("Desktop bridge URL (optional)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The three busy-gated buttons (Pair, Disconnect, Install model) share one flag,
                // so none of them can start while another is running. The flag is set
                // synchronously before launch, which disables a second tap on the very next frame.
                Button(
                    enabled = !busy.value,
                    onClick = {
                        busy.value = true
                        scope.launch {
                            // Takes the states rather than their values so it can write results
                            // back. The tests show that a successful pair sets connected, fills
                            // bridgeUrl, and may switch selectedModel to the recommended profile
                            // it installs.
                            pairWithDesktopBridge(
                                context, pairingCode, bridgeUrl, busy, connected, statusText,
                                selectedModel, modelStatus, localLlmEnabled,
                            )
                        }
                    },
                ) { Text("Pair") }
                OutlinedButton(
                    enabled = !busy.value,
                    onClick = {
                        busy.value = true
                        scope.launch {
                            // Besides clearing pairingCode and connected, this saves the currently
                            // selected model into prefs, so the on-screen choice wins over the
                            // stored one.
                            disconnectBridgeLaunch(
                                context, bridgeUrl, selectedModel, localLlmEnabled, pairingCode,
                                connected, busy, statusText,
                            )
                        }
                    },
                ) { Text("Disconnect") }
            }
            if (statusText.value.isNotBlank()) Text(statusText.value)

            HorizontalDivider()
            Text("Mobile model", style = MaterialTheme.typography.titleMedium)
            compatibility.forEach { entry ->
                val profile = entry.profile
                // Compares resolved ids, not raw strings. byId trims and ignores case, and it maps
                // unknown ids to gemma-4-e2b. A saved value of "unknown" therefore shows the
                // gemma-4-e2b row as chosen, while selectedModel.value itself stays "unknown".
                val chosen = MobileModelCatalog.byId(selectedModel.value).id == profile.id
                Row(
                    Modifier.fillMaxWidth().selectable(selected = chosen, onClick = { selectedModel.value = profile.id }),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = chosen, onClick = null)
                    Column(Modifier.padding(start = 8.dp)) {
                        // With 8 GiB total and 4 GiB free, this renders "Phi-4 Mini (recommended)"
                        // for the profile bestSafeProfile returns.
                        Text(profile.label + if (profile.id == recommended.id) " (recommended)" else "")
                        // Joins the compatibility reason with the install state, for example
                        // "Needs about 18.0 GB total RAM. Not installed."
                        Text(
                            entry.reason + " " +
                                if (MobileLlmRuntime.isInstalled(context, profile.id)) "Installed." else "Not installed.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // Flipping this only changes screen state; it reaches prefs and the desktop when
            // pairing next runs.
            LabeledSwitch("Use the local LLM", localLlmEnabled)
            Button(
                enabled = !busy.value,
                onClick = {
                    busy.value = true
                    scope.launch { installModelLaunch(modelStatus, selectedModel, context, busy, bridgeUrl, statusText) }
                },
            ) { Text("Install model") }
            if (modelStatus.value.isNotBlank()) Text(modelStatus.value)

            HorizontalDivider()
            Text("Chat", style = MaterialTheme.typography.titleMedium)
            // Only role "user" gets the "You: " prefix; any other role is shown as "Welritia: ".
            chatMessages.forEach { message ->
                Text((if (message.role == "user") "You: " else "Welritia: ") + message.content)
            }
            OutlinedTextField(
                value = prompt.value,
                onValueChange = { prompt.value = it },
                label = { Text("Message") },
                modifier = Modifier.fillMaxWidth(),
            )
            LabeledSwitch("Web search", webSearchEnabled)
            LabeledSwitch("Voice output", voiceEnabled)
            Text(voiceOutput.statusLabel(), style = MaterialTheme.typography.bodySmall)
            // The user message is added and the prompt cleared before launching, so the message
            // shows at once. The cleared prompt keeps Send disabled until new text is typed.
            // chatBusy stays true until sendChatReply clears it.
            Button(
                enabled = prompt.value.isNotBlank() && !chatBusy.value,
                onClick = {
                    val text = prompt.value.trim()
                    chatMessages.add(MobileChatMessage("user", text))
                    prompt.value = ""
                    chatBusy.value = true
                    scope.launch {
                        sendChatReply(
                            context, text, selectedModel, webSearchEnabled, chatBusy, chatMessages,
                            voiceOutput, voiceEnabled,
                        )
                    }
                },
            ) { Text("Send") }

            HorizontalDivider()
            // Read once per recomposition so all stats lines come from the same snapshot.
            val snapshot = stats.value
            Text("Bridge stats", style = MaterialTheme.typography.titleMedium)
            Text("Bridge: " + if (snapshot.running) "running" else "stopped")
            Text("Requests: ${snapshot.requestCount}")
            Text("Last prompt: ${snapshot.lastPromptChars} chars, last response: ${snapshot.lastResponseChars} chars")
            Text("Last inference: ${snapshot.lastInferenceMs} ms")
            // formatBytes returns "" for 0, so ifBlank shows "0 B". A value below 1 KB, such as
            // 512, has no unit at all.
            Text(
                "Uploaded: ${formatBytes(snapshot.totalUploadBytes).ifBlank { "0 B" }}, " +
                    "downloaded: ${formatBytes(snapshot.totalDownloadBytes).ifBlank { "0 B" }}",
            )
            // 0L means no confirmation has been recorded. Any other value is epoch milliseconds,
            // shown in the device's default time format.
            Text(
                "Last confirmation: " + if (snapshot.lastBridgeConfirmedAt == 0L) {
                    "never"
                } else {
                    DateFormat.getTimeInstance().format(Date(snapshot.lastBridgeConfirmedAt))
                },
            )
            if (snapshot.lastError.isNotBlank()) Text("Last error: ${snapshot.lastError}")
        }
    }
}

@Composable
private fun LabeledSwitch(label: String, checked: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(checked = checked.value, onCheckedChange = { checked.value = it })
        Text(label, Modifier.padding(start = 8.dp))
    }
}
