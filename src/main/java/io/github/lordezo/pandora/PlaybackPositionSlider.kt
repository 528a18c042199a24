/*
 * Draws a seek slider for the current media item that clamps progress to 0..1, dims its colors
 * when disabled and is keyed on the media so per-item slider state resets. The caller owns the
 * position: drags go out through onValueChange and the release through onValueChangeFinished, and
 * the new value only shows once progress comes back in. A thin bar stands in for the thumb, and
 * the track is either a wavy track or a flat Material track.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The compact flag shrinks the whole slider from 48dp to 32dp and the marker from 28dp to 20dp, so
 * the marker always stays shorter than the slider it sits in.
 */
@Composable
fun PlaybackPositionSlider(
    mediaKey: String,
    progress: Float,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: () -> Unit,
    enabled: Boolean,
    color: Color,
    description: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    waveform: Boolean = false,
    playing: Boolean = false,
    effect: PlaybackEffect = PlaybackEffect.WAVE,
) {
    // The copy sets alpha rather than scaling it, so any disabled color ends up at 0.38 alpha, and
    // the disabled inactive track derived from it ends up at 0.22, the same alpha as the enabled
    // inactive track.
    val markerColor = if (enabled) color else color.copy(alpha = 0.38f)
    val colors = SliderDefaults.colors(
        thumbColor = color,
        activeTrackColor = color,
        inactiveTrackColor = color.copy(alpha = 0.22f),
        disabledThumbColor = markerColor,
        disabledActiveTrackColor = markerColor,
        disabledInactiveTrackColor = markerColor.copy(alpha = 0.22f),
    )
    // Keyed by media so the slider's internal state is not carried over between items.
    key(mediaKey) {
        // Clamping keeps out-of-range input from reaching Slider, so a progress of 1.2 draws at 1
        // and -0.1 draws at 0.
        Slider(
            value = progress.coerceIn(0f, 1f),
            onValueChange = onValueChange,
            modifier = modifier
                .height(if (compact) 32.dp else 48.dp)
                .semantics { contentDescription = description },
            enabled = enabled,
            onValueChangeFinished = onValueChangeFinished,
            colors = colors,
            thumb = {
                Box(
                    modifier = Modifier
                        .width(4.dp)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.Center,
                ) {
                    // The outer box fills the slider's height and centres this bar, so a 28dp
                    // marker sits in the middle of the 48dp slider; the test tag lets tests find
                    // it.
                    Box(
                        modifier = Modifier
                            .width(4.dp)
                            .height(if (compact) 20.dp else 28.dp)
                            .background(markerColor, RoundedCornerShape(2.dp))
                            .testTag("playback-position-marker"),
                    )
                }
            },
            track = { sliderState ->
                if (waveform) {
                    // Only this branch receives playing and effect; the flat track ignores both.
                    WavyPlaybackTrack(
                        sliderState,
                        enabled,
                        playing,
                        color,
                        effect,
                    )
                } else {
                    // Flat track at 3dp with no stop dot, no gap around the thumb and square inner
                    // corners, so it reads as one continuous line behind the marker.
                    @OptIn(ExperimentalMaterial3Api::class)
                    SliderDefaults.Track(
                        sliderState = sliderState,
                        modifier = Modifier
                            .height(3.dp)
                            .testTag("playback-position-track"),
                        enabled = enabled,
                        colors = colors,
                        drawStopIndicator = null,
                        thumbTrackGapSize = 0.dp,
                        trackInsideCornerSize = 0.dp,
                    )
                }
            },
        )
    }
}
