/*
 * Clips a card to a 16dp rounded shape and paints a glass layer behind its content: a base colour,
 * a faded backdrop image, a white highlight and a tint. onGloballyPositioned stores the card's
 * window position, and drawWithCache uses it with libraryBackdropPlacement. That offset makes
 * every card show the part of one shared image that lies under it. libraryBackdropPlacement is a
 * pure function that scales the image to cover the backdrop's bounds.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
fun Modifier.libraryCardGlass(
    palette: LibraryPalette,
    backdrop: LibraryBackdrop
): Modifier {
    // This holds the card's top-left corner in window coordinates and is Offset.Zero before the
    // first layout.
    val positionState = remember { mutableStateOf(Offset.Zero) }
    // The conversion reruns only when the bitmap instance changes. A null bitmap means no image is
    // drawn.
    val bitmap = remember(backdrop.bitmap) { backdrop.bitmap?.asImageBitmap() }
    val glassTint = remember(palette, backdrop) {
        libraryGlassTint(
            palette,
            backdrop.contrastColors,
            backdrop.transparency
        )
    }
    return this
        .clip(RoundedCornerShape(16.dp))
        .onGloballyPositioned { coordinates ->
            positionState.value = coordinates.positionInWindow()
        }
        .drawWithCache {
            // Empty bounds skip the placement, since libraryBackdropPlacement requires a positive
            // viewport and would throw.
            val placement = bitmap?.takeIf {
                backdrop.bounds.width > 0f && backdrop.bounds.height > 0f
            }?.let {
                libraryBackdropPlacement(
                    IntSize(it.width, it.height),
                    backdrop.bounds,
                    positionState.value
                )
            }
            // The white fades from 12% alpha at the top to transparent at the bottom.
            val glassHighlight = Brush.verticalGradient(
                colors = listOf(
                    Color.White.copy(alpha = 0.12f),
                    Color.Transparent
                )
            )

            // Layers are painted in order, each over the previous one: base, image, highlight,
            // then tint.
            onDrawBehind {
                drawRect(backdrop.base)
                if (bitmap != null && placement != null) {
                    // alpha is 1 minus the clamped opacity, so an opacity of 0.3 draws at 0.7 and
                    // any opacity of 1 or more hides the image.
                    drawImage(
                        image = bitmap,
                        dstOffset = placement.first,
                        dstSize = placement.second,
                        alpha = 1f - backdrop.opacity.coerceIn(0f, 1f),
                        filterQuality = FilterQuality.Medium
                    )
                }
                drawRect(glassHighlight)
                drawRect(glassTint)
            }
        }
}

/** Scales the image to cover the viewport and centres it, relative to the card's position in the window. */
fun libraryBackdropPlacement(
    image: IntSize,
    viewport: Rect,
    cardPosition: Offset
): Pair<IntOffset, IntSize> {
    // Zero or negative sizes fail here with IllegalArgumentException.
    require(image.width > 0 && image.height > 0)
    require(viewport.width > 0f && viewport.height > 0f)
    // The larger ratio makes the image cover the viewport. A 1000x500 image in a 400x800 viewport
    // gives ratios 0.4 and 1.6, so it scales by 1.6 to 1600x800.
    val scale = maxOf(
        viewport.width / image.width.toFloat(),
        viewport.height / image.height.toFloat()
    )
    // The minimum of 1 keeps a very small scaled size from rounding to zero.
    val size = IntSize(
        width = (image.width * scale).roundToInt().coerceAtLeast(1),
        height = (image.height * scale).roundToInt().coerceAtLeast(1)
    )
    // The viewport is mapped into card space and the image centred in it. With viewport left 0,
    // width 400 and card x 20, the x offset is (0−20)+(400−1600)/2 = −620.
    return IntOffset(
        x = ((viewport.left - cardPosition.x) + (viewport.width - size.width) / 2f).roundToInt(),
        y = ((viewport.top - cardPosition.y) + (viewport.height - size.height) / 2f).roundToInt()
    ) to size
}
