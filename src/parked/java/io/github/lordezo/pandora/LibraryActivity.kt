package io.github.lordezo.pandora

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle

class LibraryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val state by Store.state.collectAsStateWithLifecycle()
            // Keyed on state so the lambda sees the current dark preference.
            val updateBars = remember(this, state) {
                {
                    val controller = WindowCompat.getInsetsController(window, window.decorView)
                    // Light bar icons are used only when the theme is not dark.
                    controller.isAppearanceLightStatusBars = !state.preferences.dark
                    controller.isAppearanceLightNavigationBars = !state.preferences.dark
                }
            }
            // Runs after every successful composition, keeping the system bars in step with the
            // theme.
            SideEffect(updateBars)
            MaterialTheme(colorScheme = if (state.preferences.dark) darkColorScheme() else lightColorScheme()) {
                LibraryScreen(this@LibraryActivity, state)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Enter and leave are paired across onStart and onStop; sync runs on every resume.
        BubbleRuntime.enter(this)
    }

    override fun onResume() {
        super.onResume()
        BubbleRuntime.sync(this)
    }

    override fun onStop() {
        super.onStop()
        BubbleRuntime.leave(this)
    }
}
