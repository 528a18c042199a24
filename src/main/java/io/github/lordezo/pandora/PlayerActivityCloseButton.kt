/*
 * Draws a white "Close" text button, usable inside a Box, whose tap calls closePlayerScreen on the
 * given PlayerActivity.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

internal class PlayerActivityCloseButton(private val activity: PlayerActivity) {
    @Composable
    operator fun BoxScope.invoke() {
        TextButton(
            onClick =
                remember(activity) {
                    { activity.closePlayerScreen() }
                },
            colors =
                ButtonDefaults.textButtonColors(
                    contentColor = Color.White,
                )
        ) { Text(text = "Close") }
    }
}
