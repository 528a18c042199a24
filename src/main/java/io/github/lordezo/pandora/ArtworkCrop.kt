/*
 * Describes a square crop of an image as a zoom factor and a center given as a 0 to 1 fraction of
 * width and height. boundedCrop limits any state to valid values. artworkCropBounds turns that
 * state into a pixel square, and transformArtworkCrop applies pan and pinch gestures and then
 * limits the result again.
 */
package io.github.lordezo.pandora

import kotlin.math.roundToInt

/** 焦点ズームの状態。未指定は中央構図とする。 */
data class ArtworkCrop(
    val zoom: Float = 1f,
    val centerX: Float = 0.5f,
    val centerY: Float = 0.5f,
)

/** ズームを1〜5倍に、中心を切り抜き範囲が画像内に収まる位置に制限する。 */
internal fun boundedCrop(crop: ArtworkCrop, width: Int, height: Int): ArtworkCrop {
    /**
     * A zero width or height would divide by zero when the minimum center is computed.
     */
    require(width > 0 && height > 0)
    /**
     * A NaN or infinite zoom falls back to 1.
     */
    val zoom = crop.zoom.takeIf(Float::isFinite)?.coerceIn(1f, 5f) ?: 1f
    val windowSize = minOf(width, height) / zoom
    /**
     * For a 200x100 image at zoom 2, the window is 50 pixels, minX is 0.125 and minY is 0.25, so
     * centerX stays within 0.125 to 0.875.
     */
    val minX = windowSize / 2f / width
    val minY = windowSize / 2f / height
    return ArtworkCrop(
        zoom = zoom,
        centerX = (crop.centerX.takeIf(Float::isFinite) ?: 0.5f).coerceIn(minX, 1f - minX),
        centerY = (crop.centerY.takeIf(Float::isFinite) ?: 0.5f).coerceIn(minY, 1f - minY),
    )
}

/** クロップ状態から画像内の正方形の切り抜き範囲を求める。 */
fun artworkCropBounds(crop: ArtworkCrop, width: Int, height: Int): CropBounds {
    val bounded = boundedCrop(crop, width, height)
    // The size is rounded first and then clamped to between 1 and the shorter side, so rounding
    // cannot push the square past the image.
    val size = (minOf(width, height) / bounded.zoom).roundToInt().coerceIn(1, minOf(width, height))
    val left = (bounded.centerX * width - size / 2f).roundToInt().coerceIn(0, width - size)
    val top = (bounded.centerY * height - size / 2f).roundToInt().coerceIn(0, height - size)
    return CropBounds(left, top, size)
}

/** パンとズームを適用した新しいクロップ状態を返す。ズームは焦点位置を保つように行う。 */
fun transformArtworkCrop(
    crop: ArtworkCrop,
    width: Int,
    height: Int,
    panX: Float,
    panY: Float,
    zoomFactor: Float,
    focusX: Float = 0.5f,
    focusY: Float = 0.5f,
): ArtworkCrop {
    val old = boundedCrop(crop, width, height)
    // A NaN, infinite, zero or negative factor counts as 1 and leaves the zoom unchanged.
    val zoom = (old.zoom * (zoomFactor.takeIf { it.isFinite() && it > 0f } ?: 1f)).coerceIn(1f, 5f)
    val oldWindow = minOf(width, height) / old.zoom
    val newWindow = minOf(width, height) / zoom
    return boundedCrop(
        ArtworkCrop(
            zoom = zoom,
            centerX = old.centerX + ((focusX - 0.5f) * (oldWindow - newWindow) - panX * newWindow) / width,
            centerY = old.centerY + ((focusY - 0.5f) * (oldWindow - newWindow) - panY * newWindow) / height,
        ),
        width,
        height,
    )
}
