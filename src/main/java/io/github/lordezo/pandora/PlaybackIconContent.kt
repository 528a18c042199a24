/*
 * Draws a 38 dp icon whose drawable and content description both follow state.playing: the pause
 * drawable and 一時停止 while playing, otherwise the play drawable and 再生.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.media3.ui.R

private class PlaybackIconContent(
    private val state: MusicPlaybackState,
) {
    @Composable
    operator fun invoke() {
        // state.playing is read once for the painter and once for the description, so a
        // recomposition after it changes updates both together.
        Icon(
            painter = painterResource(
                if (state.playing) {
                    R.drawable.exo_icon_pause
                } else {
                    R.drawable.exo_icon_play
                }
            ),
            contentDescription = if (state.playing) {
                "一時停止"
            } else {
                "再生"
            },
            modifier = Modifier.size(38.dp),
        )
    }
}
