/*
 * Hosts the Compose UI, showing MainScreen wrapped in TelreRoTheme whenever the activity is
 * created.
 */
package com.telrero

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.telrero.ui.screens.MainScreen
import com.telrero.ui.theme.TelreRoTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the content draw behind the status and navigation bars.
        enableEdgeToEdge()
        setContent {
            TelreRoTheme {
                MainScreen()
            }
        }
    }
}
