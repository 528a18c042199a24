/*
 * Draws a frosted-glass panel as three layers in the same rounded rectangle: the bitmap scaled to
 * cover it, a tint fill and a white rim stroke. onBoundsChange records the area and sets the
 * shader matrix for center cropping, and draw then paints the layers in that order. strongFrost
 * raises the image opacity, rim alpha, rim width and corner radius. The outline uses the same
 * radius, so clipping and shadows match the drawn shape.
 */
package io.github.lordezo.pandora

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/** アートワーク画像・色付け・縁取りを角丸矩形に重ねて描くすりガラス風Drawable。 */
class ArtworkGlassDrawable(
    bitmap: Bitmap?,
    tint: Color,
    private val density: Float,
    private val strongFrost: Boolean = false,
) : Drawable() {
    private val area = RectF()
    /**
     * CLAMP repeats the edge pixels past the bitmap. When the bitmap is null, only the tint and
     * rim are drawn.
     */
    private val image = bitmap?.let { BitmapShader(it, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
    private val size = bitmap?.let { it.width to it.height }
    private val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        shader = image
        // The image alpha is about 78% (200/255) with strongFrost and about 67% (170/255) without
        // it.
        alpha = if (strongFrost) 0xC8 else 0xAA
    }
    private val tintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = tint.toArgb()
    }
    private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (strongFrost) 0x50FFFFFF else 0x30FFFFFF
        style = Paint.Style.STROKE
        strokeWidth = if (strongFrost) density * 1.3f else density
    }
    /**
     * The radius is worked out again on every access, as 22 or 16 dp converted to pixels by
     * density.
     */
    private val radius get() = if (strongFrost) 22f * density else 16f * density

    override fun onBoundsChange(bounds: Rect) {
        area.set(bounds)
        val (bitmapWidth, bitmapHeight) = size ?: return
        // Taking the larger ratio makes the image cover the area. For a 300x100 area and a 100x100
        // bitmap, the scale is 3 and the y offset is 50 − 150 = −100, so the middle band shows.
        val scale = maxOf(area.width() / bitmapWidth, area.height() / bitmapHeight)
        image?.setLocalMatrix(Matrix().apply {
            setScale(scale, scale)
            postTranslate(
                area.centerX() - bitmapWidth * scale / 2f,
                area.centerY() - bitmapHeight * scale / 2f,
            )
        })
    }

    override fun draw(canvas: Canvas) {
        // Without a bitmap, the image layer is skipped.
        if (image != null) canvas.drawRoundRect(area, radius, radius, imagePaint)
        canvas.drawRoundRect(area, radius, radius, tintPaint)
        canvas.drawRoundRect(area, radius, radius, rim)
    }

    /**
     * Alpha and color-filter requests are ignored, so the fixed paint values always apply.
     */
    override fun setAlpha(alpha: Int) = Unit
    override fun setColorFilter(colorFilter: ColorFilter?) = Unit
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    /**
     * The outline uses bounds, which holds the same rectangle that onBoundsChange copies into
     * area.
     */
    override fun getOutline(outline: Outline) = outline.setRoundRect(bounds, radius)
}
