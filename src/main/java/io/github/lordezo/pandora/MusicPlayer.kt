/*
 * Draws a full-screen music player in Compose, with a background gradient from the artwork color,
 * an optional blurred and dimmed copy of the artwork, the artwork itself and a panel of track info
 * and transport controls. MusicPlayerScreen gets a MusicPlayback from rememberMusicPlayback and a
 * MusicPalette from musicPalette, then hands both to MusicControls. MusicControls reads
 * playback.state and calls back into playback for seek, shuffle, previous, toggle, next and
 * repeat. The layout switches between side-by-side and stacked at a width of 680dp. Flags held by
 * the screen open the sleep timer and queue dialogs, and Store.state supplies the slider's
 * waveform and effect preferences.
 */
package io.github.lordezo.pandora

import android.graphics.Bitmap
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.Player
import androidx.media3.ui.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Alpha of the black at the top of the backdrop's dim gradient; musicPalette composites the same
 * black over white to get a background that accent colors must contrast with whenever artwork is
 * shown.
 */
const val MUSIC_ARTWORK_DIM = 0.66f

/**
 * 音楽全画面再生UI。
 */
@Composable
fun MusicPlayerScreen(
    player: Player?,
    title: String,
    artworkBitmap: Bitmap?,
    artworkPrimaryColor: Color?,
    error: String,
    onBack: () -> Unit,
    onStop: () -> Unit,
) {
    val playback = rememberMusicPlayback(player)
    // The key is whether a bitmap exists, not the bitmap itself, so swapping in new artwork with
    // the same primary color reuses the cached palette.
    val palette = remember(artworkPrimaryColor, artworkBitmap != null) {
        musicPalette(artworkPrimaryColor, artworkBitmap != null)
    }
    // Plain remember, so an open menu is not restored after the activity is recreated, while the
    // two dialog flags below use rememberSaveable and survive it.
    var menuOpen by remember { mutableStateOf(false) }
    var queueDialogOpen by rememberSaveable { mutableStateOf(false) }
    var sleepTimerDialogOpen by rememberSaveable { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        palette.top,
                        lerp(palette.top, palette.bottom, .55f),
                        palette.bottom,
                    ),
                ),
            ),
    ) {
        if (artworkBitmap != null) {
            // Wrapping in key discards the backdrop's state whenever the bitmap changes, so the
            // previous track's blur is dropped instead of lingering while the new blur is
            // computed.
            key(artworkBitmap) {
                MusicArtworkBackdrop(artworkBitmap)
            }
        }
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
        ) {
            // Measured inside the safe-drawing padding, so a 700dp-wide window with 30dp of insets
            // still gets the wide layout.
            val wide = maxWidth >= 680.dp
            // The top bar and controls are defined once here and shared by both layouts, with each
            // caller passing only the sizing and padding modifier.
            val panel: @Composable (Modifier) -> Unit = { panelModifier ->
                Column(modifier = panelModifier) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TextButton(onClick = onBack) {
                            Text("戻る", color = Color.White)
                        }
                        Box {
                            TextButton(onClick = { menuOpen = true }) {
                                Text("…", color = Color.White)
                            }
                            DropdownMenu(
                                expanded = menuOpen,
                                onDismissRequest = { menuOpen = false },
                            ) {
                                // sleepTimerDialogOpen is the flag that shows SleepTimerDialog.
                                DropdownMenuItem(
                                    text = { Text("スリープタイマー") },
                                    onClick = {
                                        menuOpen = false
                                        sleepTimerDialogOpen = true
                                    },
                                )
                                // Closes the menu before raising the dialog flag, so the dropdown
                                // and the queue dialog are never shown together.
                                DropdownMenuItem(
                                    text = { Text("再生キュー") },
                                    onClick = {
                                        menuOpen = false
                                        queueDialogOpen = true
                                    },
                                )
                                // The menu is closed before onStop runs, so it is already
                                // dismissed even if stopping tears down the screen.
                                DropdownMenuItem(
                                    text = { Text("停止") },
                                    onClick = {
                                        menuOpen = false
                                        onStop()
                                    },
                                )
                            }
                        }
                    }
                    MusicControls(
                        title = title,
                        error = error,
                        playback = playback,
                        palette = palette,
                    )
                }
            }
            if (wide) {
                // The panel has a fixed width of 390dp and the artwork box takes all remaining
                // width through weight(1f), so extra width only enlarges the artwork side.
                Row(modifier = Modifier.fillMaxSize()) {
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Limited to 72% of the available height, after padding that matches the
                        // panel's 118dp bottom inset.
                        MusicArtwork(
                            bitmap = artworkBitmap,
                            palette = palette,
                            modifier = Modifier
                                .padding(start = 56.dp, top = 64.dp, end = 36.dp, bottom = 118.dp)
                                .fillMaxHeight(.72f),
                        )
                    }
                    panel(
                        Modifier
                            .width(390.dp)
                            .fillMaxHeight()
                            .padding(start = 20.dp, top = 70.dp, end = 30.dp, bottom = 118.dp),
                    )
                }
            } else {
                // In the narrow layout the artwork and panel are both capped at 430dp wide, and
                // the column centers them vertically as a group.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    MusicArtwork(
                        bitmap = artworkBitmap,
                        palette = palette,
                        modifier = Modifier
                            .fillMaxWidth()
                            .widthIn(max = 430.dp)
                            .height(330.dp),
                    )
                    Spacer(Modifier.height(16.dp))
                    panel(
                        Modifier
                            .fillMaxWidth()
                            .widthIn(max = 430.dp)
                            .wrapContentHeight(),
                    )
                }
            }
        }
    }
    // The dialogs are composed after the Box, so they sit above both layouts. Each one gets a
    // dismiss lambda that clears only its own flag.
    if (sleepTimerDialogOpen) {
        SleepTimerDialog { sleepTimerDialogOpen = false }
    }
    if (queueDialogOpen) {
        // The nullable player is passed straight through to the queue dialog.
        PlaybackQueueDialog(player) { queueDialogOpen = false }
    }
}

@Composable
private fun MusicArtworkBackdrop(bitmap: Bitmap) {
    // BlurArtworkTask runs on Dispatchers.Default and is invoked with the producer's coroutine
    // scope. It is restarted whenever the bitmap changes.
    val blurred by produceState<Bitmap?>(
        initialValue = null,
        key1 = bitmap,
    ) {
        value = withContext(Dispatchers.Default) { BlurArtworkTask(bitmap)(this) }
    }
    // Nothing is drawn until the blur finishes, so the parent's palette gradient shows through in
    // the meantime.
    blurred?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // The dim gradient runs from MUSIC_ARTWORK_DIM (0.66) at the top to 0.84 at the bottom,
        // keeping white text readable over bright artwork.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Black.copy(alpha = MUSIC_ARTWORK_DIM),
                            Color.Black.copy(alpha = .72f),
                            Color.Black.copy(alpha = .84f),
                        ),
                    ),
                ),
        )
    }
}

@Composable
private fun MusicArtwork(bitmap: Bitmap?, palette: MusicPalette, modifier: Modifier) {
    // The clip comes before the background, so the palette.bottom fill is rounded too. With
    // ContentScale.Fit, that fill shows around artwork whose aspect ratio differs from the box.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(palette.bottom),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "アルバムアート",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            // Without a bitmap, an 80sp note glyph in the accent color fills the space.
            Text(
                text = "♪",
                color = palette.accent,
                fontSize = 80.sp,
            )
        }
    }
}

@Composable
private fun MusicControls(
    title: String,
    error: String,
    playback: MusicPlayback,
    palette: MusicPalette,
) {
    val state = playback.state
    val store by Store.state.collectAsStateWithLifecycle()
    // Holds the slider fraction while the user drags, and null means the slider follows playback.
    // It is keyed on state.uri, so a track change drops any pending drag.
    var drag by remember(state.uri) { mutableStateOf<Float?>(null) }
    // A drag value takes priority over the playback-derived fraction, so the thumb stays under the
    // finger instead of jumping back on each position update.
    val fraction = drag ?: playbackFraction(state.position, state.duration)
    // If the track stops being seekable mid-drag, the drag is abandoned so the slider returns to
    // the real position.
    LaunchedEffect(state.seekable) {
        if (!state.seekable) drag = null
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = title,
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // A blank artist is shown as a generic library label, so this line never collapses.
        Text(
            text = state.artist.ifBlank { "音楽 · ライブラリー" },
            color = palette.secondary,
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (error.isNotBlank()) {
            Text(
                text = error,
                color = Color.White,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        // A seek is issued only on release, using the current uri and the last dragged fraction,
        // and then drag is cleared. Releasing without a drag value sends no seek.
        PlaybackPositionSlider(
            mediaKey = state.uri,
            progress = fraction,
            onValueChange = { drag = it },
            onValueChangeFinished = {
                drag?.let { playback.seek(state.uri, it) }
                drag = null
            },
            enabled = state.seekable,
            color = palette.accent,
            description = "音楽の再生位置",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            waveform = store.preferences.libraryPlayerWave,
            playing = state.advancing && drag == null,
            effect = PlaybackEffect.fromId(store.preferences.libraryPlayerEffect),
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // During a drag, the elapsed label previews the target time from
            // playbackPositionMs(duration, fraction) rather than the real position. Milliseconds
            // are divided by 1000.0 to get seconds for durationText.
            val displayedPosition = if (drag != null) {
                playbackPositionMs(state.duration, fraction)
            } else {
                state.position
            }
            Text(durationText(displayedPosition / 1000.0), color = palette.secondary, fontSize = 12.sp)
            // A duration of zero or less is treated as unknown and shown as "--:--".
            Text(
                text = if (state.duration > 0) durationText(state.duration / 1000.0) else "--:--",
                color = palette.secondary,
                fontSize = 12.sp,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The shuffle state is shown both as tint (accent when on) and as a spoken state
            // description.
            MusicIconButton(
                icon = R.drawable.exo_icon_shuffle_on,
                label = "シャッフル",
                enabled = state.canShuffle,
                tint = if (state.shuffle) palette.accent else palette.secondary,
                onClick = playback::shuffle,
                stateDescription = if (state.shuffle) "オン" else "オフ",
            )
            MusicIconButton(
                icon = R.drawable.exo_icon_previous,
                label = "前の曲",
                enabled = state.canPrevious,
                tint = palette.accent,
                onClick = playback::previous,
            )
            // The 68dp play and pause button uses onAccent for its icon, a color musicPalette
            // derives from the accent.
            FilledIconButton(
                onClick = playback::toggle,
                enabled = state.canPlay,
                shape = CircleShape,
                colors = IconButtonDefaults.filledIconButtonColors(
                    containerColor = palette.accent,
                    contentColor = palette.onAccent,
                ),
                modifier = Modifier.size(68.dp),
            ) {
                // Only state.playing picks both the icon and its label, so the two always agree.
                val playing = state.playing
                Icon(
                    painter = painterResource(if (playing) R.drawable.exo_icon_pause else R.drawable.exo_icon_play),
                    contentDescription = if (playing) "一時停止" else "再生",
                    modifier = Modifier.size(38.dp),
                )
            }
            MusicIconButton(
                icon = R.drawable.exo_icon_next,
                label = "次の曲",
                enabled = state.canNext,
                tint = palette.accent,
                onClick = playback::next,
            )
            MusicIconButton(
                icon = if (state.repeat == Player.REPEAT_MODE_ONE) {
                    R.drawable.exo_icon_repeat_one
                } else {
                    R.drawable.exo_icon_repeat_all
                },
                label = "リピート",
                enabled = state.canRepeat,
                tint = if (state.repeat != Player.REPEAT_MODE_OFF) palette.accent else palette.secondary,
                onClick = playback::repeat,
                stateDescription = when (state.repeat) {
                    Player.REPEAT_MODE_ONE -> "1曲"
                    Player.REPEAT_MODE_ALL -> "全曲"
                    else -> "オフ"
                },
            )
        }
    }
}

/**
 * Every secondary control gets a 48dp touch target with a 28dp icon. Disabled buttons keep their
 * tint at 35% alpha.
 */
@Composable
private fun MusicIconButton(
    @DrawableRes icon: Int,
    label: String,
    enabled: Boolean,
    tint: Color,
    onClick: () -> Unit,
    stateDescription: String? = null,
) {
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .size(48.dp)
            .semantics {
                // The semantic state description is set only when one is given, so previous and
                // next announce just their label.
                stateDescription?.let { this.stateDescription = it }
            },
        colors = IconButtonDefaults.iconButtonColors(
            contentColor = tint,
            disabledContentColor = tint.copy(alpha = 0.35f),
        ),
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = label,
            modifier = Modifier.size(28.dp),
        )
    }
}

/**
 * Derives the screen's colors from one source color. The background colors are chosen by darkening
 * the source, and the accent by lightening it until it meets the contrast checks.
 */
internal fun musicPalette(
    source: Color?,
    artworkBackground: Boolean = false,
): MusicPalette {
    // With no artwork color, a fixed blue is used. Alpha is forced to 1 so that lerps and contrast
    // checks ignore any transparency in the source.
    val rawSource = (source ?: Color(0xFF4388FF)).copy(alpha = 1f)
    // 白文字でコントラスト4.5以上になる最初の暗色を上端色にし、
    // アクセントは背景候補すべてに対してコントラスト3以上になる色を選ぶ。
    val surfaceCandidates = (0..20).asSequence().map { index ->
        lerp(rawSource, Color.Black, 0.45f + index * 0.0275f)
    }
    val top = surfaceCandidates.first { libraryContrast(Color.White, it) >= 4.5f }
    // The bottom color is 88% of the way from the top color to black, so the gradient always
    // darkens downward.
    val bottom = lerp(top, Color.Black, 0.88f)
    // When an artwork backdrop is shown, the accent must also contrast with white under 66% black,
    // which is the lightest the top of the dimmed backdrop can get.
    val secondaryBackground = listOfNotNull(
        top,
        bottom,
        Color.Black.copy(alpha = MUSIC_ARTWORK_DIM).compositeOver(Color.White)
            .takeIf { artworkBackground },
    )
    // Candidates run from the raw source to pure white in 5% steps, and the first one with
    // contrast of at least 3 against every background wins. If none qualifies, first throws.
    val accent = (0..20).asSequence()
        .map { index -> lerp(rawSource, Color.White, index / 20f) }
        .first { candidate -> secondaryBackground.all { libraryContrast(candidate, it) >= 3f } }
    val onAccent = libraryTextColor(accent)
    return MusicPalette(
        top = top,
        bottom = bottom,
        accent = accent,
        onAccent = onAccent,
        secondary = if (secondaryBackground.all { libraryContrast(Color.LightGray, it) >= 4.5f }) {
            Color.LightGray
        } else {
            Color.White
        },
    )
}
