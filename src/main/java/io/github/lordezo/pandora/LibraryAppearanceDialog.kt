/*
 * Builds the library appearance dialog: a full-screen dialog with a live preview of library cards
 * and the player panel, next to a menu of controls. LibraryAppearanceDialog picks up to six sample
 * entries and loads their artwork in a produceState coroutine. It also builds a color scheme from
 * the dark flag and the primary color, then passes everything to LibraryAppearanceDialogContent,
 * which lays out the panes. Controls report a copied Preferences through onChange and the dialog
 * keeps none, so the preview changes only when the caller passes the new Preferences back.
 * LibraryAppearanceSample blurs the wallpaper once and shares one backdrop among all preview
 * cards.
 */
package io.github.lordezo.pandora

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun LibraryAppearanceDialog(
    bitmap: Bitmap?,
    preferences: Preferences,
    entry: LibraryEntry?,
    primary: Color,
    previewColors: ColorScheme,
    onChange: (Preferences) -> Unit,
    onDismiss: () -> Unit,
    samples: List<LibraryEntry> = emptyList()
) {
    val context = LocalContext.current
    // The given entry comes first and distinctBy keeps the first entry for each uri, so the
    // current entry is never dropped in favor of a duplicate sample. For example, entry A with
    // samples [A, B] gives [A, B]; the list is capped at six.
    val previewSamples = remember(entry, samples) {
        (listOfNotNull(entry) + samples).distinctBy { it.uri }.take(6)
    }
    // The collected value is used only as a produceState key, so every change to the artwork state
    // reloads the preview artwork.
    val indexedArtworks by LibraryArtwork.state.collectAsState()
    val artworks by produceState(
        emptyMap<String, Bitmap>(),
        previewSamples,
        indexedArtworks
    ) {
        // The map is cleared before loading, so artwork from an earlier sample set is not shown
        // while the new set loads.
        value = emptyMap()
        val artworks = mutableMapOf<String, Bitmap>()
        previewSamples.forEach { sample ->
            LibraryRepository.artwork(context, sample)?.let { artworks[sample.uri] = it }
        }
        // The map is published once, after every sample has been tried; a sample whose artwork
        // lookup returns null is left out, and cards read a missing key as "no artwork".
        value = artworks.toMap()
    }
    // The dialog's own scheme follows preferences.dark rather than the host theme, so toggling
    // dark mode recolors the dialog at once.
    val colors = if (preferences.dark) {
        darkColorScheme(
            primary = primary,
            onPrimary = Color.White,
            background = appBackgroundColor(true),
            surface = appSurfaceColor(true)
        )
    } else {
        lightColorScheme(
            primary = primary,
            onPrimary = Color.White,
            background = appBackgroundColor(false),
            surface = appSurfaceColor(false)
        )
    }
    MaterialTheme(colorScheme = colors) {
        // With usePlatformDefaultWidth off, the dialog is not held to the platform's default
        // width, so the content can fill the screen.
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            LibraryAppearanceDialogContent(
                colors = colors,
                onDismiss = onDismiss,
                bitmap = bitmap,
                previewSamples = previewSamples,
                preferences = preferences,
                previewColors = previewColors,
                onChange = onChange,
                artworks = artworks
            )
        }
    }
}

@Composable
internal fun LibraryAppearanceMenu(
    preferences: Preferences,
    onChange: (Preferences) -> Unit,
    modifier: Modifier
) {
    // The column scrolls because the combined controls can be taller than the space they are
    // given.
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("再生パネル", fontWeight = FontWeight.Bold)
        LibraryPlayerAppearanceControls(preferences, onChange)
        // The stored id is resolved through fromId, and a pick writes the chosen option's id back
        // into a copy of the preferences.
        val layout = LibraryLayout.fromId(preferences.libraryLayout)
        LibraryLayoutChoices(layout) { onChange(preferences.copy(libraryLayout = it.id)) }
        Text("動画・音楽パネル", fontWeight = FontWeight.Bold)
        Text(
            "サムネイルの色を保ったまま、透過とぼかしを調整します。",
            fontSize = 13.sp
        )
        LibraryAppearanceControls(preferences, onChange)
        Text(
            "背景画像はダウンロード画面と共通です。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
    }
}

@Composable
internal fun LibraryAppearanceSample(
    bitmap: Bitmap?,
    artworks: Map<String, Bitmap>,
    previewSamples: List<LibraryEntry>,
    preferences: Preferences,
    previewColors: ColorScheme,
    modifier: Modifier
) {
    val layout = LibraryLayout.fromId(preferences.libraryLayout)
    // When no samples exist, three placeholder entries stand in; the third is 1080x1920, a
    // portrait short, so the preview still shows each kind of card.
    val entries = previewSamples.ifEmpty {
        listOf(
            LibraryEntry("preview-video", "動画タイトルのサンプル", "video/mp4", 204_000L),
            LibraryEntry("preview-music", "音楽タイトルのサンプル", "audio/mpeg", 242_000L),
            LibraryEntry(
                "preview-short", "ショートのサンプル", "video/mp4", 30_000L,
                width = 1080, height = 1920
            )
        )
    }
    // Holds the preview box's bounds in window coordinates, written on every layout pass; it stays
    // Rect.Zero until the first layout, and the shared backdrop is keyed on it.
    val glassSourceBounds = remember { mutableStateOf(Rect.Zero) }
    val blur = preferences.libraryBlur
    // The initial value is the unblurred bitmap, so the sharp wallpaper shows until the blur
    // finishes. Changing the bitmap or the blur restarts the work, and the blur runs on
    // Dispatchers.Default off the main thread.
    val frostedBitmap by produceState(bitmap, bitmap, blur) {
        // The radius is clamped, so 35 becomes 20; a radius of 0 or a null bitmap skips the blur
        // and returns the bitmap as it is.
        val radius = preferences.libraryBlur.coerceIn(0, 20)
        value = if (bitmap == null || radius == 0) {
            bitmap
        } else {
            withContext(Dispatchers.Default) { frostedWallpaperBlur(bitmap, radius) }
        }
    }
    // One backdrop is rebuilt only when one of these inputs changes, and every preview card draws
    // its glass from this same instance.
    val sharedBackdrop = remember(
        frostedBitmap,
        glassSourceBounds.value,
        preferences.opacity,
        preferences.dark,
        preferences.libraryGlass
    ) {
        LibraryBackdrop(
            bitmap = frostedBitmap,
            bounds = glassSourceBounds.value,
            opacity = preferences.opacity,
            base = appBackgroundColor(preferences.dark),
            transparency = preferences.libraryGlass
        )
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text("仕上がりプレビュー", fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .onGloballyPositioned { coordinates ->
                    val position = coordinates.positionInWindow()
                    // The position plus the pixel size gives window bounds: a box at (40, 300)
                    // measuring 1000x800 gives Rect(40, 300, 1040, 1100).
                    glassSourceBounds.value = Rect(
                        left = position.x,
                        top = position.y,
                        right = position.x + coordinates.size.width,
                        bottom = position.y + coordinates.size.height
                    )
                }
                .testTag("library-appearance-preview")
                .clearAndSetSemantics {
                    // The announced transparency is rounded to a whole percent; if
                    // libraryPanelTransparency returns 0.4, this reads "40%". The blur value is
                    // clamped the same way as the real blur.
                    contentDescription =
                        "ライブラリーの表示サンプル。パネル透過率 ${
                            (libraryPanelTransparency(preferences.libraryGlass) * 100).roundToInt()
                        }%、ぼかし ${preferences.libraryBlur.coerceIn(0, 20)}"
                    // clearAndSetSemantics drops the children's semantics, so the whole preview is
                    // read as one node carrying this layout label.
                    stateDescription = layout.label
                }
        ) {
            WallpaperLayer(
                bitmap = bitmap,
                preferences = preferences,
                modifier = Modifier.fillMaxSize()
            )
            Column(
                Modifier.fillMaxSize().padding(12.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                val panelBase = readableGlassTint(appSurfaceColor(preferences.dark))
                // The panel alpha is at least 1 - glass: glass 0.3 gives at least 0.7, and a tint
                // already at 0.8 alpha keeps 0.8.
                val panelColor = panelBase.copy(
                    alpha = maxOf(
                        panelBase.alpha,
                        1f - preferences.glass
                    )
                )
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = if (bitmap == null) {
                        previewColors.surface
                    } else {
                        panelColor
                    },
                    contentColor = if (bitmap == null) {
                        previewColors.onSurface
                    } else {
                        Color.White
                    }
                ) {
                // entries is never empty because of the placeholder fallback, so first() cannot
                // throw here.
                if (preferences.libraryPlayerVisible) {
                    val entry = entries.first()
                val artwork = artworks[entry.uri]
                // The thumbnail color is recomputed only when the artwork bitmap changes.
                val artworkColor = remember(artwork) {
                    artwork?.let(::libraryThumbnailColor)
                }
                // The panel is a static sample with no-op callbacks. Position is a third of the
                // duration, so 204,000 ms shows as 68,000 ms.
                LibraryPlayerPanel(
                    state = LibraryPlayerState(
                        uri = entry.uri,
                        title = entry.title,
                        artist = "再生パネルのプレビュー",
                        position = entry.durationMs / 3L,
                        duration = entry.durationMs,
                        playing = true,
                        seekable = true,
                        canPlay = true,
                        canPrevious = true,
                        canNext = true
                    ),
                    bitmap = artwork,
                    artworkColor = artworkColor,
                    scale = preferences.libraryPlayerScale,
                    onOpen = {},
                    onToggle = {},
                    onPrevious = {},
                    onNext = {},
                    onSeek = {},
                    waveform = preferences.libraryPlayerWave,
                    effect = PlaybackEffect.fromId(preferences.libraryPlayerEffect)
                )
                }
                }
                // Multi-column layouts show up to six cards and single-column layouts two, in rows
                // of layout.columns; for example, five entries in three columns give rows of 3 and
                // 2.
                entries.take(if (layout.columns > 1) 6 else 2)
                    .chunked(layout.columns)
                    .forEach { rowEntries ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            rowEntries.forEach { entry ->
                                val artwork = artworks[entry.uri]
                                val cover = remember(artwork) {
                                    artwork?.let(::libraryThumbnailColor)
                                }
                                // Each card's palette comes from its cover color and the dark
                                // flag, and is recomputed only when either changes.
                                val palette = remember(cover, preferences.dark) {
                                    libraryPalette(cover, preferences.dark)
                                }
                                // The surface itself is transparent, so the shared backdrop drawn
                                // by libraryCardGlass shows through; only DETAILS cards drop the
                                // faint border.
                                Surface(
                                    modifier = Modifier.weight(1f)
                                        .libraryCardGlass(palette, sharedBackdrop),
                                    shape = RoundedCornerShape(16.dp),
                                    color = Color.Transparent,
                                    contentColor = palette.content,
                                    border = if (layout == LibraryLayout.DETAILS) {
                                        null
                                    } else {
                                        BorderStroke(1.dp, palette.content.copy(alpha = 0.25f))
                                    }
                                ) {
                                    // The preview card's menu slot is empty and its play slot is a
                                    // static glyph, so the sample cannot start anything.
                                    LibraryCardBody(
                                        entry = entry,
                                        bitmap = artwork,
                                        palette = palette,
                                        layout = layout,
                                        play = { LibraryPreviewPlaySlot(palette, layout) },
                                        menu = {}
                                    )
                                }
                            }
                            // Spacers fill the empty cells of a short last row, so its cards keep
                            // the same width as those in full rows; a row of 2 in 3 columns gets
                            // one spacer.
                            repeat(layout.columns - rowEntries.size) {
                                Spacer(Modifier.weight(1f))
                            }
                        }
                    }
            }
        }
    }
}

/** The appearance dialog's frame: a title with a close button over the sample and the menu. */
@Composable
private fun LibraryAppearanceDialogContent(
    colors: ColorScheme,
    onDismiss: () -> Unit,
    bitmap: Bitmap?,
    previewSamples: List<LibraryEntry>,
    preferences: Preferences,
    previewColors: ColorScheme,
    onChange: (Preferences) -> Unit,
    artworks: Map<String, Bitmap>,
) {
    // The State object stays the same while its value tracks the newest map, so the panes read
    // artwork that arrives after they were composed.
    val latestArtworks = rememberUpdatedState(artworks)
    Surface(Modifier.fillMaxSize(), color = colors.background, contentColor = colors.onBackground) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("ライブラリーの外観", Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                TextButton(onClick = onDismiss) { Text("閉じる") }
            }
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // LibraryAppearancePanes returns a function that is called with this
                // BoxWithConstraints scope, so the panes receive the box's constraints.
                LibraryAppearancePanes(bitmap, previewSamples, preferences, previewColors, onChange, latestArtworks)(this)
            }
        }
    }
}

/** One radio row per library layout. */
@Composable
private fun LibraryLayoutChoices(layout: LibraryLayout, onPick: (LibraryLayout) -> Unit) {
    Text("表示形式", fontWeight = FontWeight.Bold)
    // Both the whole row and its radio button call onPick, so a tap anywhere on the row selects
    // that layout.
    LibraryLayout.entries.forEach { option ->
        Row(Modifier.fillMaxWidth().clickable { onPick(option) }, verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected = option == layout, onClick = { onPick(option) })
            Text(option.label)
        }
    }
}

/** The preview card's play slot. */
@Composable
private fun LibraryPreviewPlaySlot(palette: LibraryPalette, layout: LibraryLayout) {
    // The second argument is the palette's content color, and the last one is true only for
    // multi-column layouts.
    LibraryPlayGlyph(false, palette.content, layout.columns > 1)
}
