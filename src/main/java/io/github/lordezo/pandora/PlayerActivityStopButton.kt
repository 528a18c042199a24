/*
 * Draws a white "Stop" text button in a Box that is enabled only while activity.connected is true;
 * a tap stops and clears the activity's controller before closing the player screen.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

internal class PlayerActivityStopButton(private val activity: PlayerActivity) {
    @Composable
    operator fun BoxScope.invoke() {
        val connected = activity.connected

        val colors =
            ButtonDefaults.textButtonColors(
                contentColor = Color.White,
            )

        TextButton(
            onClick =
                remember(activity) {
                    // Stop playback, drop the queue, then leave the player screen
                    {
                        // The controller is read when the button is tapped, not captured by
                        // remember, so the current one is used; if it is null, both calls are
                        // skipped but the screen still closes.
                        activity.controller?.stop()
                        activity.controller?.clearMediaItems()
                        activity.closePlayerScreen()
                    }
                },
            enabled = connected,
            colors = colors
        ) { Text(text = "Stop") }
    }
}
