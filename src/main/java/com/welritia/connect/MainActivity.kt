/*
 * Entry activity that reads a launch config from the starting intent's data and shows the chat
 * screen inside the Material theme.
 */
package com.welritia.connect

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // parseLaunchConfig gets null when the activity started with no intent data.
        val launchConfig = parseLaunchConfig(intent?.data)
        setContent {
            MaterialTheme {
                WelritiaConnectChatScreen(launchConfig = launchConfig)
            }
        }
    }
}
