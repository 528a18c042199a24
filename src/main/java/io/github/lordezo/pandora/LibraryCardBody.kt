/*
 * Renders the body of one library entry's card. Standard, compact and details layouts use a row
 * with the artwork beside the title and info. Every other layout stacks the artwork above the
 * title. The caller supplies the decoded artwork bitmap, the palette, and the play and menu slots.
 * The private helpers draw the artwork (or a fallback glyph) and the artist, category, duration
 * and dubbing line. Any extra caller content is placed below either arrangement.
 */
package io.github.lordezo.pandora

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LibraryCardBody(
    entry: LibraryEntry,
    bitmap: Bitmap?,
    palette: LibraryPalette,
    layout: LibraryLayout,
    play: @Composable () -> Unit,
    menu: @Composable () -> Unit,
    content: @Composable () -> Unit = {}
) {
    val compact = layout == LibraryLayout.COMPACT
    val details = layout == LibraryLayout.DETAILS
    val threeColumns = layout == LibraryLayout.GRID_THREE
    // Padding shrinks for denser layouts: compact and details get 8dp, the three-column grid 6dp,
    // the two-column grid 10dp, and any other layout, standard included, 12dp.
    val padding = when {
        compact || details -> 8.dp
        threeColumns -> 6.dp
        layout == LibraryLayout.GRID_TWO -> 10.dp
        else -> 12.dp
    }

    Column(modifier = Modifier.padding(padding)) {
        // Only these three layouts use the row arrangement; grids, LARGE and any other value fall
        // to the stacked branch.
        if (layout == LibraryLayout.STANDARD || compact || details) {
            Row(horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The square artwork is 56dp in details, 48dp in compact and 80dp in standard.
                LibraryCardArtwork(entry, bitmap, palette, Modifier.size(when { details -> 56.dp; compact -> 48.dp; else -> 80.dp }))
                Column(Modifier.weight(1f)) {
                    Text(
                        entry.title,
                        color = palette.content,
                        fontSize = if (compact) 14.sp else 16.sp,
                        fontWeight = if (details) FontWeight.Normal else FontWeight.SemiBold,
                        maxLines = if (compact || details) 1 else 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    LibraryCardInfo(entry, palette, stacked = false)
                }
                // Compact and details put play and menu side by side to keep the row short, while
                // standard stacks them vertically beside the text.
                if (compact || details) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        play()
                        menu()
                    }
                } else {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        play()
                        menu()
                    }
                }
            }
        } else {
            Box(Modifier.fillMaxWidth()) {
                // Only a video entry in LARGE gets a 16:9 frame; an audio entry in LARGE and every
                // grid entry stay square.
                LibraryCardArtwork(entry, bitmap, palette, Modifier.fillMaxWidth().aspectRatio(if (layout == LibraryLayout.LARGE && entry.video) 16f / 9f else 1f))
                // The menu sits over the top-right corner of the artwork on a rounded palette
                // surface, so it stays visible on top of the image.
                Surface(
                    modifier = Modifier.align(Alignment.TopEnd),
                    color = palette.surface,
                    contentColor = palette.content,
                    shape = RoundedCornerShape(12.dp)
                ) {
                    menu()
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                entry.title,
                color = palette.content,
                fontSize = when {
                    threeColumns -> 12.sp
                    layout == LibraryLayout.LARGE -> 18.sp
                    else -> 14.sp
                },
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // In layouts with more than one column, a dubbing label makes the info take the full
            // width and moves play onto its own right-aligned line instead of sharing the row.
            if (layout.columns > 1 && entry.dubbingLabel != null) {
                LibraryCardInfo(entry, palette, stacked = false)
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) { play() }
            } else {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Only the three-column grid passes stacked, which moves the duration onto its
                    // own line under the category.
                    Column(Modifier.weight(1f)) { LibraryCardInfo(entry, palette, stacked = threeColumns) }
                    play()
                }
            }
        }
        content()
    }
}

@Composable
private fun LibraryCardArtwork(entry: LibraryEntry, bitmap: Bitmap?, palette: LibraryPalette, modifier: Modifier) {
    Box(modifier.clip(RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
        if (bitmap != null) {
            // Crop fills the clipped box by trimming the image edges rather than leaving empty
            // bands.
            Image(bitmap.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // With no bitmap, a play glyph marks a video and a note glyph marks anything else.
            Text(if (entry.video) "▶" else "♪", color = palette.content, fontSize = 32.sp)
        }
    }
}

@Composable
private fun LibraryCardInfo(entry: LibraryEntry, palette: LibraryPalette, stacked: Boolean) {
    // The duration is converted to seconds as a Double, so 95000 ms becomes 95.0. A zero or
    // negative duration gives an empty string, so no separator is added.
    val duration = if (entry.durationMs > 0) durationText(entry.durationMs / 1000.0) else ""
    // The artist line appears only for non-video entries whose artist is not blank.
    if (!entry.video && entry.artist.isNotBlank()) {
        Text(entry.artist, color = palette.detail, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // With a duration, "Music" becomes "Music · " plus the duration, or the duration on a
        // second line when stacked.
        Text(
            entry.category + if (duration.isNotEmpty()) (if (stacked) "\n$duration" else " · $duration") else "",
            color = palette.detail,
            fontSize = if (stacked) 11.sp else 12.sp
        )
        // A non-null dubbing label uses the content colour and semibold weight to stand apart from
        // the detail-coloured category text.
        entry.dubbingLabel?.let { Text(it, color = palette.content, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
    }
}
