/*
 * Pairs whole-second bar endpoints with float slider values, and keeps the end text blank until
 * the end moves or the text is already filled.
 */
package io.github.lordezo.pandora

data class SaveRangeBarSelection(val start: Long, val end: Long) {
    fun values(): ClosedFloatingPointRange<Float> = start.toFloat()..end.toFloat()

    fun endText(previous: SaveRangeBarSelection, previousText: String): String =
        if (previousText.isNotBlank() || end != previous.end) saveTimeText(end) else ""
}
