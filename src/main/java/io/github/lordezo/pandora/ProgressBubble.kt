/*
 * Draws a circular download bubble: a filled disc, a track ring, a progress arc or a spinning arc,
 * a thumbnail or app icon, and a status badge. Callers push the screen state, colours and optional
 * bitmap through update(), which redraws the view and rebuilds the accessibility text. The
 * thumbnail is painted through a BitmapShader whose matrix positionThumbnail recomputes whenever
 * the bitmap or the view size changes. A click runs the open callback, and setPanelExpanded only
 * changes the spoken action word.
 */
package io.github.lordezo.pandora

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

internal class ProgressBubble @JvmOverloads constructor(context: Context, private val open: () -> Unit = {}) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val imageMatrix = Matrix()
    private val ring = RectF()
    private val badge = RectF()
    private val icon = ContextCompat.getDrawable(context, R.drawable.ic_pandora)
    private var state = ScreenState()
    private var palette = bubblePalette()
    private var thumbnail: Bitmap? = null
    private var panelExpanded = false

    init {
        isClickable = true
        isFocusable = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    fun update(value: ScreenState, colors: BubblePalette, bitmap: Bitmap?) {
        // Identity comparison means the shader is rebuilt only for a different Bitmap instance;
        // the same instance with new pixels keeps the old shader.
        if (thumbnail !== bitmap) {
            thumbnail = bitmap
            imagePaint.shader = bitmap?.let {
                BitmapShader(it, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            }
            // Before layout the size is zero and this returns early; onSizeChanged repeats it once
            // the size is known.
            positionThumbnail()
        }
        state = value
        palette = colors
        updateDescription()
        invalidate()
    }

    fun setPanelExpanded(value: Boolean) {
        panelExpanded = value
        // No invalidate, because only the accessibility description changes.
        updateDescription()
    }

    private fun updateDescription() {
        val action = if (panelExpanded) "閉じる" else "開く"
        contentDescription = "Pandora DL管理パネルを${action}。${bubbleVideo(state)?.title.orEmpty()}。${if (state.paused) "一時停止中" else state.message}"
    }


    private fun positionThumbnail() {
        val bitmap = thumbnail ?: return
        val diameter = minOf(width, height).toFloat()
        if (diameter <= 0f) return
        // The shorter bitmap side is scaled to 0.72 × diameter, the width of the 0.36-radius
        // circle drawn in onDraw. For diameter 100 and a 160×90 bitmap, the scale is 0.8, giving
        // 128×72 shifted by (-14, 14), so the image is centred and the circle crops its sides.
        val scale = diameter * 0.72f / minOf(bitmap.width, bitmap.height)
        imageMatrix.setScale(scale, scale)
        imageMatrix.postTranslate((diameter - bitmap.width * scale) / 2f, (diameter - bitmap.height * scale) / 2f)
        imagePaint.shader?.setLocalMatrix(imageMatrix)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        positionThumbnail()
    }

    // Returns true whether or not a listener is set; super still fires the accessibility click
    // event.
    override fun performClick(): Boolean {
        super.performClick()
        open()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The smaller side is used, so in a non-square view the circle stays round and sits in the
        // top-left square.
        val diameter = minOf(width, height).toFloat()
        val center = diameter / 2f
        paint.style = Paint.Style.FILL
        paint.color = palette.surface.toArgb()
        // Inset by 3 px so the anti-aliased edge is not clipped at the view bounds.
        canvas.drawCircle(center, center, center - 3, paint)

        paint.style = Paint.Style.STROKE
        // The half stroke (3.25 %) plus the ring inset (7.5 %) keeps the ring's outer edge 4.25 %
        // inside the view.
        paint.strokeWidth = diameter * 0.065f
        paint.strokeCap = Paint.Cap.ROUND
        ring.set(diameter * 0.075f, diameter * 0.075f, diameter * 0.925f, diameter * 0.925f)
        paint.color = palette.track.toArgb()
        canvas.drawOval(ring, paint)
        paint.color = palette.ring.toArgb()
        // NaN or infinite progress counts as unknown, and other values are clamped, so 1.4 draws a
        // full ring and 100%.
        val progress = state.progress?.takeIf { it.isFinite() }?.coerceIn(0f, 1f)
        if (progress != null) {
            // Starts at 12 o'clock and sweeps clockwise in proportion to progress.
            canvas.drawArc(ring, -90f, progress * 360f, false, paint)
        } else if (state.busy && !state.paused) {
            // The start angle runs 0 to 359.8° every 1800 ms. The 80 ms redraw is scheduled only
            // in this branch, so the animation stops once work ends or pauses.
            val spin = (SystemClock.uptimeMillis() % 1800L) / 5f
            canvas.drawArc(ring, spin, 85f, false, paint)
            postInvalidateDelayed(80)
        }

        if (thumbnail != null) {
            canvas.drawCircle(center, center, diameter * 0.36f, imagePaint)
        } else {
            icon?.setBounds((diameter * 0.29f).roundToInt(), (diameter * 0.22f).roundToInt(), (diameter * 0.71f).roundToInt(), (diameter * 0.64f).roundToInt())
            icon?.draw(canvas)
        }

        // An idle bubble with a thumbnail shows no badge; in every other case the badge is drawn.
        if (!state.busy && thumbnail != null) return
        val text = when {
            state.paused -> "Ⅱ"
            progress != null -> "${(progress * 100).roundToInt()}%"
            else -> "DL"
        }
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = diameter * 0.16f
        // The badge is the text width plus 5.5 % of the diameter of padding on each side.
        val half = paint.measureText(text) / 2f + diameter * 0.055f
        badge.set(center - half, diameter * 0.64f, center + half, diameter * 0.85f)
        paint.color = 0xDD000000.toInt()
        canvas.drawRoundRect(badge, diameter * 0.08f, diameter * 0.08f, paint)
        paint.color = Color.WHITE
        // Baseline at 0.805 places the text inside the badge's 0.64–0.85 band.
        canvas.drawText(text, center, diameter * 0.805f, paint)
    }
}
