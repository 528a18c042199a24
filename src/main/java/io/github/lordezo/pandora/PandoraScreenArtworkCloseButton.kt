/*
 * Draws a text button that passes each click straight to the onArtworkClosed callback given at
 * construction.
 */
package io.github.lordezo.pandora

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class PandoraScreenArtworkCloseButton(private val onArtworkClosed: () -> Unit) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        TextButton(onClick = onArtworkClosed) { Text("閉じる") }
    }
}
