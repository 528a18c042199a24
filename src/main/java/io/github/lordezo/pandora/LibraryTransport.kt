/*
 * Renders the shared playback controls for the library: a seek bar and a play/pause button with
 * its glyph. The seek bar keeps a local drag fraction that overrides the playback position while
 * the user drags. It calls playback.seek only when the drag finishes, then clears the fraction so
 * the live position takes over again. It reads the effect and wave preferences from Store.state to
 * choose between PlaybackPositionSlider and the standard Slider. The play button toggles the
 * loaded track through playback or calls onPlay for any other track.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** 共有のシークバー。 */
@Composable
internal fun LibrarySeekBar(
    uri: String,
    playback: LibraryPlayback,
    palette: LibraryPalette,
    source: Color?,
    backdrop: LibraryBackdrop,
    compact: Boolean = false,
) {
    val duration = playback.duration
    // The drag fraction is remembered per uri, so switching tracks drops an unfinished drag
    // instead of carrying it over to the new media.
    var dragFraction by remember(uri) { mutableStateOf<Float?>(null) }
    // While dragging, the slider shows the drag fraction; otherwise it shows the fraction
    // playbackFraction derives from the position and the duration.
    val value = dragFraction ?: playbackFraction(playback.position, duration)
    // Seeking needs both a controller and a seekable stream.
    val enabled = playback.controller != null && playback.seekable
    val settings by Store.state.collectAsStateWithLifecycle()
    val selectedEffect = PlaybackEffect.fromId(settings.preferences.libraryPlayerEffect)
    // 選択中のエフェクトが WAVE のときは波形装飾を重ねない。
    val wavePlayback = settings.preferences.libraryPlayerWave && selectedEffect != PlaybackEffect.WAVE

    // If seeking becomes unavailable mid-drag, the pending fraction is cleared, so the finish
    // callback has nothing to seek to and the display falls back to playback.position.
    LaunchedEffect(enabled) {
        if (!enabled) dragFraction = null
    }

    // source から palette.content へ寄せていき、すべての背景色に対してコントラスト 3 以上になる最初の色を使う。
    val thumbContrastColor = remember(palette, source, backdrop) {
        // The candidates are tested against the glass tint composited over each background, which
        // is what actually appears behind the thumb. Index 0 is source, or palette.content when
        // source is null; index 10 is the halfway blend; index 20 is palette.content itself.
        val backdropColor = libraryGlassTint(
            palette = palette,
            backgrounds = backdrop.contrastColors,
            transparency = backdrop.transparency,
        )

        (0..20).asSequence()
            .map { index -> lerp(source ?: palette.content, palette.content, index / 20f) }
            .first { candidate ->
                backdrop.contrastColors.all { background ->
                    libraryContrast(candidate, backdropColor.compositeOver(background)) >= 3f
                }
            }
    }

    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // compact か波形装飾のときだけ PlaybackPositionSlider を使い、それ以外は標準の Slider にする。
        if (compact || wavePlayback) {
            // Both slider branches commit the same way: they seek to the last drag fraction when
            // the drag ends, then clear it.
            PlaybackPositionSlider(
                mediaKey = uri,
                progress = value,
                onValueChange = { dragFraction = it },
                onValueChangeFinished = {
                    dragFraction?.let { fraction -> playback.seek(uri, fraction) }
                    dragFraction = null
                },
                enabled = enabled,
                color = thumbContrastColor,
                description = "再生位置",
                modifier = Modifier.fillMaxWidth(),
                compact = true,
                waveform = wavePlayback,
                // 再生パネルが進行中でドラッグしていないときだけ除外を上書きする。
                playing = playback.panel.advancing && dragFraction == null,
                effect = selectedEffect,
            )
        } else {
            // Keying on uri rebuilds the Slider for each track, so its internal drag state is not
            // reused across media.
            key(uri) {
                Slider(
                    value = value.coerceIn(0f, 1f),
                    onValueChange = { dragFraction = it },
                    onValueChangeFinished = {
                        dragFraction?.let { fraction -> playback.seek(uri, fraction) }
                        dragFraction = null
                    },
                    enabled = enabled,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(32.dp)
                        .semantics {
                            contentDescription = "再生位置"
                        },
                    colors = SliderDefaults.colors(
                        thumbColor = thumbContrastColor,
                        activeTrackColor = thumbContrastColor,
                        inactiveTrackColor = thumbContrastColor.copy(alpha = 0.22f),
                    ),
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // During a drag, the left label previews the time at the drag point instead of the
            // live position. For example, a fraction of 0.5 on a 200000 ms track would show about
            // 1:40, depending on playbackPositionMs and durationText.
            val displayedPosition = if (dragFraction != null) {
                playbackPositionMs(duration, value)
            } else {
                playback.position
            }

            // Positions are in milliseconds, so dividing by 1000.0 gives the seconds that
            // durationText takes.
            Text(
                durationText(displayedPosition / 1000.0),
                color = palette.detail,
                fontSize = 11.sp,
            )
            // A duration of zero or less is treated as unknown and shown as a placeholder.
            Text(
                if (duration > 0) durationText(duration / 1000.0) else "--:--",
                color = palette.detail,
                fontSize = 11.sp,
            )
        }
    }
}

/** 現在 track なら play/pause を切り替え、別 track なら onPlay を呼ぶ小ボタン。 */
@Composable
internal fun LibraryPlayButton(
    uri: String,
    playback: LibraryPlayback,
    palette: LibraryPalette,
    onPlay: () -> Unit,
    outlined: Boolean = false,
) {
    // The button counts as active only when its uri is the one loaded in playback.
    val active = playback.uri == uri
    val playing = active && playback.playing
    // Another track can always be started through onPlay; the active track needs a controller
    // before it can be toggled.
    val enabled = !active || playback.controller != null
    val label = if (playing) "一時停止" else "再生"

    // The click routes by active, so toggle is only ever called for the loaded uri.
    IconButton(
        onClick = {
            if (active) playback.toggle(uri) else onPlay()
        },
        enabled = enabled,
        modifier = Modifier.semantics {
            contentDescription = label
        },
    ) {
        LibraryPlayGlyph(
            playing = playing,
            color = palette.content,
            outlined = outlined,
        )
    }
}

/** 再生/一時停止のグリフ。outlined のときは細い円枠の中に重ねる。 */
@Composable
internal fun LibraryPlayGlyph(
    playing: Boolean,
    color: Color,
    outlined: Boolean,
) {
    // Shows a pause mark while playing, otherwise a play mark.
    val glyph = if (playing) "Ⅱ" else "▶"

    // The outlined form draws a 32 dp circle with a smaller 16 sp glyph; the bare form uses 22 sp
    // so the glyph alone carries the button.
    if (outlined) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .border(1.5.dp, color, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(glyph, color = color, fontSize = 16.sp)
        }
    } else {
        Text(glyph, color = color, fontSize = 22.sp)
    }
}
