/*
 * Draws a site label and a duration label across the top of a thumbnail, and paints a blurred,
 * tinted copy of the thumbnail only inside rounded rectangles behind those labels. The blur runs
 * off the main thread through produceState. The bitmap is first downscaled so its longer edge is
 * at most 320 pixels, then box-blurred on its ARGB pixel array. Each label records its bounds,
 * relative to the outer Box, into state that drawWithCache reads, so when those bounds change the
 * clip paths are rebuilt.
 */
package io.github.lordezo.pandora

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ThumbnailGlassLabels(
    site: String,
    duration: String,
    thumbnail: Bitmap?,
    color: Color?,
    modifier: Modifier = Modifier,
) {
    // Resetting to null first hides the blur of a previous thumbnail while the new one is
    // computed; a null thumbnail keeps it null, so only the tint is painted.
    val blurred by produceState<Bitmap?>(null, thumbnail) {
        value = null
        if (thumbnail != null) value = withContext(Dispatchers.Default) { blurThumbnail(thumbnail) }
    }
    val image = remember(blurred) { blurred?.asImageBitmap() }
    // A null color falls back to a fixed color before it goes through readableGlassTint.
    val tint = remember(color) { readableGlassTint(color ?: Color(0xFF4388FF)) }
    // Holds the outer Box's coordinates so that each label's position can be converted into the
    // Box's local space.
    val parent = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val siteBounds = remember { mutableStateOf(Rect.Zero) }
    val durationBounds = remember { mutableStateOf(Rect.Zero) }
    Box(
        modifier
            .onGloballyPositioned { parent.value = it }
            .drawWithCache {
                // Paint the blurred thumbnail plus tint only inside the rounded label areas.
                val radius = 14.dp.toPx()
                // Bounds stay Rect.Zero until a label has been positioned, so nothing is painted
                // behind a label before its first layout.
                val paths = listOf(siteBounds.value, durationBounds.value)
                    .filter { it.width > 0f && it.height > 0f }
                    .map { rect -> Path().apply { addRoundRect(RoundRect(rect, CornerRadius(radius))) } }
                // Takes the larger ratio so the image covers the whole box, center-cropped: a
                // 400x200 box with a 320x180 image gives ratios 1.25 and 1.11, so scale 1.25, size
                // 400x225, offset (0, -12).
                val scale = image?.let { max(size.width / it.width, size.height / it.height) } ?: 1f
                val imageSize = IntSize(((image?.width ?: 0) * scale).roundToInt(), ((image?.height ?: 0) * scale).roundToInt())
                val offset = IntOffset(((size.width - imageSize.width) / 2f).roundToInt(), ((size.height - imageSize.height) / 2f).roundToInt())
                onDrawBehind {
                    paths.forEach { path ->
                        val contentSize = drawContext.size
                        // Each clip is saved and restored separately, so the duration path is not
                        // intersected with the site path's clip.
                        drawContext.canvas.save()
                        try {
                            drawContext.transform.clipPath(path)
                            image?.let { drawImage(it, dstOffset = offset, dstSize = imageSize, filterQuality = FilterQuality.Medium) }
                            drawRect(tint)
                        } finally {
                            drawContext.canvas.restore()
                            // Puts back the draw size read before the clip, so the next path and
                            // later drawing use the same size.
                            drawContext.size = contentSize
                        }
                    }
                }
            },
    ) {
        Row(
            Modifier.fillMaxWidth().align(Alignment.TopCenter).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The weight lets the site label take the leftover width and ellipsize, while the
            // duration keeps its natural width at the end of the row.
            Box(Modifier.weight(1f)) {
                GlassLabel(site, Modifier.testTag("thumbnail-site").onGloballyPositioned {
                    val p = parent.value
                    // Both sets of coordinates must be attached before localBoundingBoxOf is
                    // called; clipBounds=false gives the label's full, unclipped rectangle.
                    if (p != null && p.isAttached && it.isAttached) siteBounds.value = p.localBoundingBoxOf(it, false)
                })
            }
            GlassLabel(duration, Modifier.testTag("thumbnail-duration").onGloballyPositioned {
                val p = parent.value
                if (p != null && p.isAttached && it.isAttached) durationBounds.value = p.localBoundingBoxOf(it, false)
            })
        }
    }
}

@Composable
private fun GlassLabel(text: String, modifier: Modifier) {
    Text(
        text,
        modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium,
    )
}

fun blurThumbnail(source: Bitmap, maxEdge: Int = 320, passes: Int = 2): Bitmap {
    require(maxEdge > 0 && passes > 0)
    // Scale is capped at 1, so only downscaling happens: 1280x720 gives 0.25, which is 320x180.
    val scale = min(1f, maxEdge / max(source.width, source.height).toFloat())
    // The minimum of 1 stops extreme aspect ratios from producing a zero side, for example
    // 10000x10 becoming 320x0.
    val width = (source.width * scale).roundToInt().coerceAtLeast(1)
    val height = (source.height * scale).roundToInt().coerceAtLeast(1)
    val scaled = Bitmap.createScaledBitmap(source, width, height, true)
    val pixels = IntArray(width * height)
    scaled.getPixels(pixels, 0, width, 0, 0, width, height)
    // createScaledBitmap can return the source itself, and only a separate copy is recycled, so
    // the caller's bitmap stays usable.
    if (scaled !== source) scaled.recycle()
    blurThumbnailPixels(pixels, width, height, passes)
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}

// Separable box blur (7-pixel window, edges clamped): horizontal into a temp buffer, then vertical back into pixels.
internal fun blurThumbnailPixels(pixels: IntArray, width: Int, height: Int, passes: Int = 2) {
    require(width > 0 && height > 0 && pixels.size == width * height && passes > 0)
    val src = pixels
    // dst is scratch space: the horizontal step writes into it and the vertical step writes back
    // into pixels, so each pass ends with its result in pixels.
    val dst = IntArray(pixels.size)
    repeat(passes) {
        listOf(true, false).forEach { horizontal ->
            val from = if (horizontal) src else dst; val to = if (horizontal) dst else src
            val outer = if (horizontal) height else width
            val length = if (horizontal) width else height
            // step is the index distance between neighbours on a line (1 along a row, width down a
            // column), and start is the line's first index.
            val step = if (horizontal) 1 else width
            repeat(outer) { lineIndex ->
                val start = if (horizontal) lineIndex * width else lineIndex
                var a = 0; var r = 0; var g = 0; var b = 0
                // Primes running channel sums with the window centred on index 0; clamping counts
                // the first pixel four times, for offsets -3 through 0.
                for (i in -3..3) { val p = from[i.coerceIn(0, length - 1) * step + start]; a += p ushr 24; r += p ushr 16 and 255; g += p ushr 8 and 255; b += p and 255 }
                // Each output is the window sum divided by 7 per channel, and 7 × 255 fits easily
                // in an Int. The window then slides by dropping index i-3 and adding i+4, so the
                // sum covers i-2 through i+4 for the next output.
                repeat(length) { i ->
                    to[i * step + start] = (a / 7 shl 24) or (r / 7 shl 16) or (g / 7 shl 8) or (b / 7)
                    val out = from[(i - 3).coerceIn(0, length - 1) * step + start]
                    val inp = from[(i + 4).coerceIn(0, length - 1) * step + start]
                    a += (inp ushr 24) - (out ushr 24); r += (inp ushr 16 and 255) - (out ushr 16 and 255); g += (inp ushr 8 and 255) - (out ushr 8 and 255); b += (inp and 255) - (out and 255)
                }
            }
        }
    }
}
