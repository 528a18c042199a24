/*
 * Describes a backdrop image with its bounds and blend settings, and derives a dark and a light
 * colour from its pixels as they look faded by opacity over the base colour.
 */
package io.github.lordezo.pandora

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance

data class LibraryBackdrop(
    val bitmap: Bitmap?,
    val bounds: Rect,
    val opacity: Float,
    val base: Color,
    val transparency: Float = .45f,
) {
    /**
     * Computed once per instance, on first read.
     */
    val contrastColors by lazy {
        // Images over 512 px on their longer side skip the pixel scan.
        if (bitmap != null && maxOf(bitmap.width, bitmap.height) > 512) return@lazy listOf(Color.Black, Color.White)
        val colors = mutableListOf(base)
        bitmap?.let {
            val pixels = IntArray(it.width * it.height); it.getPixels(pixels, 0, it.width, 0, 0, it.width, it.height)
            // Opacity 0.75 keeps a quarter of each pixel's alpha before compositing over base.
            repeat(pixels.size) { index -> Color(pixels[index]).let { color -> colors += color.copy(alpha = color.alpha * (1 - opacity.coerceIn(0f, 1f))).compositeOver(base) } }
        }
        val darkest = colors.minBy { it.luminance() }
        val lightest = colors.maxBy { it.luminance() }
        // The light entry is the brightest colour under a 12% white veil.
        listOf(darkest, Color.White.copy(.12f).compositeOver(lightest))
    }
}
