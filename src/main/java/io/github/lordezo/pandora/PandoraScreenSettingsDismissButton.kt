/*
 * Draws a text button that closes settings by writing false into the shared settings flag, so
 * every reader of that MutableState recomposes.
 */
package io.github.lordezo.pandora

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PandoraScreenSettingsDismissButton(private val settings: MutableState<Boolean>) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The click lambda is remembered per settings state, so recomposition reuses it.
        TextButton(
            onClick = remember(settings) {
                {
                    settings.value = false
                }
            }
        ) { Text("完了") }
    }
}
