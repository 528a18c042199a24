/*
 * Emits a single Text reading 再生リスト, tinted with palette.secondary, into the caller's RowScope.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class QueueButtonLabel(
    private val palette: MusicPalette,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text("再生リスト", color = palette.secondary)
    }
}
