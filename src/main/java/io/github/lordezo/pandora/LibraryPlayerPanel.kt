/*
 * Draws a compact now-playing panel over optional artwork, with a clickable title area, a seek
 * slider, elapsed and total times, and previous, play/pause and next buttons. It only reads a
 * LibraryPlayerState and reports user actions through callbacks. The one piece of local state is a
 * drag fraction: while the user scrubs, it replaces the playback position, and when the gesture
 * ends it is sent to onSeek. A scale clamped by libraryPlayerScale sets the radius, padding, title
 * type and icon size, and one accent colour derived from the artwork colour is shared by the
 * slider and the buttons.
 */
package io.github.lordezo.pandora

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fallback used when the requested scale is NaN or infinite; it equals the lower bound of the
 * clamp.
 */
const val DEFAULT_LIBRARY_PLAYER_SCALE: Float = 0.70f

/**
 * Alpha of the top of the black shade gradient, and libraryPlayerAccent composites the same alpha
 * to model the panel it must contrast with.
 */
const val LIBRARY_PLAYER_SHADE: Float = 0.62f

/**
 * Non-finite input maps to the default and finite input is clamped, so 1.3 gives 1.0, 0.5 gives
 * 0.70 and 0.9 stays 0.9.
 */
fun libraryPlayerScale(value: Float): Float =
    if (value.isFinite()) value.coerceIn(0.70f, 1.00f)
    else DEFAULT_LIBRARY_PLAYER_SCALE

// Lightens the source colour until it reads on both the shaded panel and black.
fun libraryPlayerAccent(source: Color?): Color {
    // Compositing the shade over white gives the lightest colour the top of the shaded panel can
    // take, whatever artwork lies beneath it.
    val panel = Color.Black.copy(alpha = LIBRARY_PLAYER_SHADE).compositeOver(Color.White)
    // Alpha is forced to 1 so blending and contrast work on an opaque colour, and a missing source
    // colour falls back to a fixed blue.
    val base = (source ?: Color(0xFF4388FF)).copy(alpha = 1f)
    // Walks 21 steps from the base (step 0) to pure white (step 20) in 5% increments; the sequence
    // is lazy, so it stops at the first colour with at least 3:1 contrast against both the panel
    // and black.
    return (0..20)
        .asSequence()
        .map { step -> lerp(base, Color.White, step / 20f) }
        .first { color ->
            libraryContrast(color, panel) >= 3f &&
                    libraryContrast(color, Color.Black) >= 3f
        }
}

/**
 * Builds the panel from the state each recomposition. The shown position comes from drag when set,
 * otherwise from position and duration, and the control row switches layout by available width and
 * font scale.
 */
@Composable
fun LibraryPlayerPanel(
    state: LibraryPlayerState,
    bitmap: Bitmap?,
    artworkColor: Color?,
    scale: Float,
    onOpen: () -> Unit,
    onToggle: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onSeek: (Float) -> Unit,
    modifier: Modifier = Modifier,
    waveform: Boolean = true,
    effect: PlaybackEffect = PlaybackEffect.WAVE
) {
    val safeScale = libraryPlayerScale(scale)
    // Cached per artwork colour so the contrast search reruns only when that colour changes.
    val accent = remember(artworkColor) {
        libraryPlayerAccent(artworkColor)
    }
    val current = state.uri
    // Keyed on the media uri, so switching tracks drops an unfinished drag instead of carrying its
    // fraction to the new media.
    var drag by remember(current) {
        mutableStateOf<Float?>(null)
    }
    // When seeking becomes unavailable the pending drag is cleared, so the slider and time label
    // return to the real position.
    LaunchedEffect(state.seekable) {
        if (!state.seekable) drag = null
    }

    val fraction = drag ?: playbackFraction(state.position, state.duration)
    // At the default scale of 0.70 the corner radius is 19.6dp.
    val shape = RoundedCornerShape((28 * safeScale).dp)

    // Clipping comes before background and border so both follow the rounded shape, and a fixed
    // dark colour stands in when no artwork colour is known.
    Box(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(artworkColor ?: Color(0xFF263746))
            .border(1.dp, Color.White.copy(alpha = 0.12f), shape)
            .testTag("library-player-panel")
    ) {
        // Artwork is cropped to fill the panel and is decorative, so it has no description.
        bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize()
            )
        }
        // The shade darkens from 62% to 78% black toward the bottom, where the times and buttons
        // sit.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Black.copy(alpha = LIBRARY_PLAYER_SHADE),
                            Color.Black.copy(alpha = 0.78f)
                        )
                    )
                )
        )

        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = (16 * safeScale).dp, vertical = (6 * safeScale).dp)
        ) {
            // The whole title block is the open target, with a minimum height that scales with the
            // panel.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = (32 * safeScale).dp)
                    .clickable(onClick = onOpen)
                    .semantics(mergeDescendants = false) {
                        contentDescription = "再生画面を開く"
                    }
                    .testTag("library-player-title")
            ) {
                Text(
                    text = state.title.ifBlank { "再生中" },
                    color = Color.White,
                    fontSize = (20 * safeScale).sp,
                    lineHeight = (26 * safeScale).sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The artist line appears only at scale 0.85 or above, so it is hidden at the
                // default 0.70.
                if (state.artist.isNotBlank() && safeScale >= 0.85f) {
                    Text(
                        text = state.artist,
                        color = Color.White,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // Removing the minimum interactive size keeps the compact slider from being padded out
            // to a full touch target height.
            CompositionLocalProvider(
                LocalMinimumInteractiveComponentSize provides
                        0.dp
            ) {
                // Each value change only updates drag; when the gesture finishes, onSeek receives
                // the last fraction once and drag is cleared. The animation pauses while the user
                // is dragging.
                PlaybackPositionSlider(
                    mediaKey = current,
                    progress = fraction,
                    onValueChange = { drag = it },
                    onValueChangeFinished = {
                        drag?.let(onSeek)
                        drag = null
                    },
                    enabled = state.seekable,
                    color = accent,
                    description = "再生パネルの再生位置",
                    modifier = Modifier.fillMaxWidth(),
                    compact = true,
                    waveform = waveform,
                    playing =
                        state.advancing &&
                                drag == null,
                    effect = effect
                )
            }

            // While dragging, the label previews the target time by converting the fraction back
            // to milliseconds, then everything is converted to seconds for formatting.
            val displayedPosition =
                (if (drag != null) {
                    playbackPositionMs(
                        state.duration,
                        fraction
                    )
                } else {
                    state.position
                }) / 1_000.0
            val elapsed = durationText(displayedPosition)
            // A duration of zero or less is treated as unknown and shown as "--:--".
            val total =
                if (state.duration > 0) durationText(
                    state.duration / 1_000.0
                )
                else "--:--"

            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // When the panel is narrower than 268dp or the font scale is above 1.2, the times
                // move to their own row above the buttons.
                val requiresWrap =
                    maxWidth < 268.dp ||
                            LocalDensity.current.fontScale > 1.20f
                Column {
                    if (requiresWrap) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                text = elapsed,
                                color = Color.White,
                                fontSize = 11.sp
                            )
                            Text(
                                text = total,
                                color = Color.White,
                                fontSize = 11.sp
                            )
                        }
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // In the single-row layout the two time labels share equal weight, which
                        // keeps the three buttons centred between them.
                        if (!requiresWrap) Text(
                            elapsed,
                            Modifier.weight(1f),
                            color = Color.White,
                            fontSize = 11.sp,
                            maxLines = 1
                        )
                        LibraryPanelButton(
                            R.drawable.ic_panel_previous,
                            "再生パネルの前へ",
                            state.canPrevious,
                            accent,
                            onPrevious,
                            safeScale
                        )
                        // The icon and description follow whether playback is running, while the
                        // enabled state comes from canPlay.
                        LibraryPanelButton(
                            if (state.playing) R.drawable.ic_panel_pause
                            else R.drawable.ic_panel_play,
                            if (state.playing) "再生パネルを一時停止"
                            else "再生パネルで再生",
                            state.canPlay, accent, onToggle, safeScale
                        )
                        LibraryPanelButton(
                            R.drawable.ic_panel_next,
                            "再生パネルの次へ",
                            state.canNext, accent, onNext, safeScale
                        )
                        if (!requiresWrap) {
                            Text(
                                text = total,
                                color = Color.White,
                                fontSize = 11.sp,
                                modifier = Modifier.weight(1f),
                                textAlign = TextAlign.End,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Keeps a fixed 48dp touch target while the icon scales (25.2dp at scale 0.70), and a disabled
 * button shows the accent at 35% alpha.
 */
@Composable
private fun LibraryPanelButton(
    icon: Int,
    description: String,
    enabled: Boolean,
    accent: Color,
    onClick: () -> Unit,
    scale: Float
) {
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.size(48.dp),
        colors =
            IconButtonDefaults.iconButtonColors(
                contentColor = accent,
                disabledContentColor =
                    accent.copy(alpha = 0.35f)
            )
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = description,
            modifier = Modifier.size((36 * scale).dp)
        )
    }
}
