/*
 * Sets up the app's single activity, which hands its whole window to the Compose screen from
 * AppContent.ScreenContent.
 */
package com.melvenia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import ui.AppContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With false, content draws behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent { AppContent.ScreenContent() }
    }
}
