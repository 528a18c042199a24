/*
 * Emits one Text with the string 再生リスト in palette.secondary, placed inside the caller's RowScope.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class TimerButtonLabel(
    private val palette: MusicPalette,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text("再生リスト", color = palette.secondary)
    }
}
