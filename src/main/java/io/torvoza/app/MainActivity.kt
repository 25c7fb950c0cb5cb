/*
 * Single activity that turns on edge-to-edge drawing with fully transparent status and navigation
 * bars, then hands the whole UI to the TorvoZaApp composable.
 */
package io.torvoza.app

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import io.torvoza.app.ui.TorvoZaApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Use fully transparent system bars regardless of mode so the platform
        // does not install translucent system-bar scrims.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT)
        )
        // The contrast-enforcement flag exists only from Android 10 (API 29); turning it off stops
        // the system from adding its own contrast scrim behind the transparent navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        setContent { TorvoZaApp() }
    }
}
