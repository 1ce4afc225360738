/*
 * Runs the bridge as a foreground service. onCreate posts an ongoing notification, starts a
 * WelritiaBridgeServer, marks BridgeServiceState running and launches a heartbeat loop that
 * repeats every 25 seconds. Each onStartCommand also sends one extra heartbeat. Any startup
 * exception marks the state stopped and stops the service, and onDestroy stops the server and
 * cancels the coroutine scope.
 */
package com.welritia.connect

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class WelritiaBridgeService : Service() {
    companion object {
        fun start(context: Context) {
            val intent = Intent(context, WelritiaBridgeService::class.java)
            // startForegroundService obliges the service to call startForeground soon after it
            // starts, and onCreate does so before it starts the server.
            ContextCompat.startForegroundService(context, intent)
        }
    }

    private var server: WelritiaBridgeServer? = null
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the heartbeat loop or the other
     * launches, and cancelling the scope in onDestroy ends all of them.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        try {
            ensureNotificationChannel()
            val notification = NotificationCompat.Builder(this, "welritia_connect_bridge")
                .setContentTitle("Welritia Connect active")
                .setContentText("Your phone is ready to bridge a local Welritia mobile model.")
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setOngoing(true)
                .build()
            startForeground(NOTIFICATION_ID, notification)
            // also assigns server only after start returns, so if start throws, server stays null
            // and the catch block stops the service.
            server = WelritiaBridgeServer(applicationContext).also { it.start(BRIDGE_SOCKET_TIMEOUT_MS, false) }
            BridgeServiceState.markRunning()

            // Periodic heartbeat while the service is alive and paired
            scope.launch {
                while (isActive) {
                    runCatching {
                        val prefs = BridgePrefsStore.load(applicationContext)
                        // The pairing code is re-read on each pass, so a code saved later starts
                        // heartbeats without restarting the service.
                        if (prefs.pairingCode.isNotBlank()) {
                            sendHeartbeat(applicationContext)
                        }
                    }.onFailure {
                        // A failure in the loop only records the message, so running stays true,
                        // while the failure path in onStartCommand calls markStopped.
                        BridgeServiceState.lastError = it.message ?: "Heartbeat failed"
                    }
                    delay(25_000L)
                }
            }
        } catch (err: Exception) {
            BridgeServiceState.markStopped(err.message ?: "Unknown bridge startup error")
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        scope.launch {
            runCatching {
                sendHeartbeat(applicationContext)
            }.onFailure {
                BridgeServiceState.markStopped(it.message ?: "Heartbeat failed")
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY
    }

    override fun onDestroy() {
        server?.stop()
        // Passing the current lastError keeps any recorded error while running is set to false.
        BridgeServiceState.markStopped(BridgeServiceState.lastError)
        scope.cancel()
        super.onDestroy()
    }

    private fun ensureNotificationChannel() {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            "welritia_connect_bridge",
            "Welritia Connect",
            NotificationManager.IMPORTANCE_LOW,
        )
        manager.createNotificationChannel(channel)
    }
}
