/*
 * Shows a video's title and formatted duration, separated by a middle dot, wrapped to two lines
 * before an ellipsis.
 */
package io.github.lordezo.pandora

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class VideoTitleText(private val video: Video) : @Composable (() -> Unit) {
    @Composable
    override operator fun invoke() {
        Text(
            "${video.title} · ${durationText(video.duration)}",
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
