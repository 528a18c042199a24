package io.github.lordezo.pandora

import kotlin.math.floor

internal data class SaveRangeStoryboard(
    val width: Int,
    val height: Int,
    val columns: Int,
    val rows: Int,
    val fps: Double,
    val duration: Double,
    val sheets: List<StoryboardSheet>,
) {
    fun tile(seconds: Long, endExclusive: Boolean = false): StoryboardTile {
        val boundary = if (endExclusive) 0.001 else 0.0
        // An exclusive end steps back 1ms to show the frame before it. Time stays below duration.
        val time = (seconds - boundary).coerceIn(0.0, (duration - 0.001).coerceAtLeast(0.0))
        val sheet = sheets.lastOrNull { it.start <= time } ?: sheets.first()
        val offset = (time - sheet.start).coerceAtLeast(0.0)
        // The epsilon stops float error such as 2.9999999 from dropping a frame. With 5 columns,
        // frame 7 sits at column 2, row 1.
        val frame = floor(offset * fps + 0.00000001).toInt().coerceIn(0, sheet.frames - 1)
        return StoryboardTile(
            url = sheet.url,
            x = frame % columns * width,
            y = frame / columns * height,
            width = width,
            height = height,
        )
    }
}
