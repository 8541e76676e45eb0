/*
 * Hosts the Compose UI in one activity and tells ConnectionService whether the app is on screen.
 * Creation enables edge-to-edge drawing, makes sure the service's notification channels exist,
 * sends volume keys to the music stream, then shows App inside a themed full-size Surface.
 */
package net.drateria.bbsterm

import android.media.AudioManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import net.drateria.bbsterm.net.ConnectionService

/**
 * BBSterm host activity. The [App] UI is delegated wholesale; the
 * platform-specific work is tracking visibility for the connection service
 * and making sure its notification channels exist.
 */
class MainActivity : ComponentActivity() {
    /**
     * Visibility turns true after the platform's start and false before its stop, so the service
     * sees the app as visible only between the two calls.
     */
    override fun onStart() { super.onStart(); ConnectionService.setAppVisible(true) }
    override fun onStop() { ConnectionService.setAppVisible(false); super.onStop() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        ConnectionService.ensureChannels(this)
        // Route the hardware volume keys to the media stream.
        volumeControlStream = AudioManager.STREAM_MUSIC
        setContent {
            MaterialTheme(colorScheme = Colors) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) { App() }
            }
        }
    }
}
