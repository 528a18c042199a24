/*
 * Shows a square preview of a bitmap cut to an ArtworkCrop and lets the user pan and pinch to
 * change that crop. The gesture handler turns pan and zoom into fractions of the viewport, passes
 * them with the current zoom and center state to transformArtworkCrop, and writes the result back
 * through updateCrop. The viewport size comes from onSizeChanged and must be nonzero before any
 * gesture has an effect. Drawing uses the separate crop value, turned into a source square by
 * artworkCropBounds, and adds a rule-of-thirds grid on top.
 */
package io.github.lordezo.pandora

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.comparisons.minOf
import kotlin.math.roundToInt

private class ArtworkCropPreview(
    private val accent: Color,
    private val bitmap: Bitmap?,
    private val enabled: Boolean,
    private val zoom: MutableFloatState,
    private val centerX: MutableFloatState,
    private val centerY: MutableFloatState,
    private val image: ImageBitmap?,
    private val crop: ArtworkCrop,
    private val loading: Boolean,
    private val viewport: MutableState<IntSize>
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        // The bitmap is read once into a local so the null check, the pointerInput key and the
        // drawing all refer to the same value.
        val source = bitmap
        BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.Center) {
            // Taking the smaller bound keeps the canvas square, so a 300 by 200 dp space gives a
            // 200 dp preview.
            val side = minOf(maxWidth, maxHeight)
            Canvas(
                modifier = Modifier
                    .size(side)
                    .background(Color.White)
                    .border(3.dp, accent)
                    .testTag("artwork-crop-preview")
                    .semantics { contentDescription = "アルバムアートの正方形トリミング範囲" }
                    .onSizeChanged { viewport.value = it }
                    .pointerInput(source, enabled) {
                        // Keying pointerInput on source and enabled restarts detection when either
                        // changes; with no bitmap or when disabled, the block ends and gestures
                        // are ignored.
                        if (enabled && source != null) {
                            // Rotation is ignored. The starting crop is rebuilt from the live
                            // state values, so each gesture event builds on the last one written.
                            // With a 500 px viewport, a 50 px pan becomes 0.1.
                            detectTransformGestures { centroid, pan, gestureZoom, _ ->
                                if (viewport.value.width <= 0 || viewport.value.height <= 0) return@detectTransformGestures
                                // Gesture offsets are normalized to the preview viewport
                                updateCrop(
                                    zoom,
                                    centerX,
                                    centerY,
                                    transformArtworkCrop(
                                        crop = ArtworkCrop(
                                            zoom = zoom.floatValue,
                                            centerX = centerX.floatValue,
                                            centerY = centerY.floatValue
                                        ),
                                        width = source.width,
                                        height = source.height,
                                        panX = pan.x / viewport.value.width,
                                        panY = pan.y / viewport.value.height,
                                        zoomFactor = gestureZoom,
                                        focusX = centroid.x / viewport.value.width,
                                        focusY = centroid.y / viewport.value.height
                                    )
                                )
                            }
                        }
                    }
            ) {
                // Until both the bitmap and its ImageBitmap exist, only the white background and
                // border show.
                if (source != null && image != null) {
                    // The bounds give a square pixel region of the source, and its size is used
                    // for both width and height.
                    val cropBounds = artworkCropBounds(crop, source.width, source.height)
                    // The square source region is scaled to fill the whole canvas, with the canvas
                    // size rounded to whole pixels.
                    drawImage(
                        image,
                        srcOffset = IntOffset(cropBounds.left, cropBounds.top),
                        srcSize = IntSize(cropBounds.size, cropBounds.size),
                        dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt())
                    )
                    // Indices 1 and 2 place lines at one and two thirds, so a 600 px canvas gets
                    // lines at 200 and 400.
                    for (index in 1..2) {
                        val x = size.width * index / 3f
                        val y = size.height * index / 3f
                        drawLine(
                            Color.White.copy(alpha = 0.65f),
                            Offset(x, 0f),
                            Offset(x, size.height),
                            1.dp.toPx()
                        )
                        drawLine(
                            Color.White.copy(alpha = 0.65f),
                            Offset(0f, y),
                            Offset(size.width, y),
                            1.dp.toPx()
                        )
                    }
                }
            }
            // The spinner is drawn over the canvas, centered by the box alignment, whether or not
            // an image is shown.
            if (loading) CircularProgressIndicator()
        }
    }
}

/**
 * Copies each field of the crop into its own state holder, one write at a time.
 */
private fun updateCrop(
    zoom: MutableFloatState,
    centerX: MutableFloatState,
    centerY: MutableFloatState,
    crop: ArtworkCrop
) {
    zoom.floatValue = crop.zoom
    centerX.floatValue = crop.centerX
    centerY.floatValue = crop.centerY
}
