/*
 * Turns video durations and typed start and end times into a whole-number range and shows it as a
 * two-thumb slider. saveRangeBarMaximum rounds a duration up to the slider's top value, and the
 * candidate and reference helpers pick which videos supply that duration. saveRangeBarSelection
 * builds the first range from text, and moveSaveRangeBar cleans each drag before SaveRangeSlider
 * passes it to onChange. Each selection these two helpers construct keeps 0 ≤ start < end ≤
 * maximum, so the range is never empty.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.RangeSlider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlin.math.roundToLong

/**
 * Accepts only finite durations above zero and at most 16,777,216, rounding up so a partial last
 * second stays reachable: 12.3 gives 13, while 0, NaN or null give null.
 */
internal fun saveRangeBarMaximum(duration: Double?): Long? = duration
    ?.takeIf { it.isFinite() && it > 0.0 && it <= 16_777_216.0 }
    ?.let { ceil(it).toLong() }

/**
 * When no video is selected every video counts, so an empty selection means all of them; an empty
 * list stays empty.
 */
internal fun saveRangeBarCandidates(videos: List<Video>): List<Video> =
    videos.filter { it.selected }.ifEmpty { videos }

/**
 * Keeps the candidates whose duration saveRangeBarMaximum accepts, dropping ones with missing,
 * endless or oversized durations.
 */
internal fun saveRangeBarReferences(videos: List<Video>): List<Video> =
    saveRangeBarCandidates(videos).filter { saveRangeBarMaximum(it.duration) != null }

internal fun saveRangeBarSelection(
    start: String,
    end: String,
    maximum: Long,
): SaveRangeBarSelection {
    // Uses the same bound as saveRangeBarMaximum, so its results can be passed straight in;
    // anything else throws IllegalArgumentException.
    require(maximum in 1L..16_777_216L)
    // An unparsed start falls back to 0 and an unparsed end to maximum, giving the whole video.
    // Start is clamped first so that end can be forced at least one past it: with maximum 10, a
    // start parsing to 12 becomes 9 and the end becomes 10.
    val safeStart = (parseSaveTime(start) ?: 0L).coerceIn(0L, maximum - 1L)
    val safeEnd = (parseSaveTime(end) ?: maximum).coerceIn(safeStart + 1L, maximum)
    return SaveRangeBarSelection(safeStart, safeEnd)
}

internal fun moveSaveRangeBar(
    values: ClosedFloatingPointRange<Float>,
    previous: SaveRangeBarSelection,
    maximum: Long,
): SaveRangeBarSelection {
    require(maximum in 1L..16_777_216L)
    // A NaN or infinite value from the slider leaves the range as it was.
    if (!values.start.isFinite() || !values.endInclusive.isFinite()) return previous
    var start = values.start.roundToLong().coerceIn(0L, maximum - 1L)
    var end = values.endInclusive.roundToLong().coerceIn(1L, maximum)
    // When rounding collapses the thumbs, the one that did not move is kept. If the start equals
    // the previous start, the end thumb was dragged and is pushed to start + 1; otherwise the
    // start is pulled to end - 1. From 3..7, values 3.0..2.6 give 3..4.
    if (start >= end) {
        if (values.start == previous.start.toFloat()) end = start + 1L
        else start = end - 1L
    }
    return SaveRangeBarSelection(start, end)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SaveRangeSlider(
    selection: SaveRangeBarSelection,
    maximum: Long,
    enabled: Boolean,
    onChange: (SaveRangeBarSelection) -> Unit,
) {
    // The thumb colour drops to 0.38 alpha while the slider is disabled.
    val accent = MaterialTheme.colorScheme.primary.copy(alpha = if (enabled) 1f else 0.38f)
    val colors = SliderDefaults.colors()
    // Draws a thumb as a 4 dp by 28 dp rounded bar centred in a 48 dp tall box, matching the
    // slider height; the tag is set on the inner bar.
    @Composable
    fun marker(tag: String) {
        Box(
            modifier = Modifier.width(4.dp).height(48.dp),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(28.dp)
                    .background(accent, RoundedCornerShape(2.dp))
                    .testTag(tag),
            )
        }
    }
    // Each raw drag goes through moveSaveRangeBar against the current selection before onChange,
    // so the caller only receives non-empty whole-number ranges. The shown value comes from
    // selection, so onChange must feed the new selection back in for the thumbs to move.
    RangeSlider(
        value = selection.values(),
        onValueChange = { onChange(moveSaveRangeBar(it, selection, maximum)) },
        modifier = Modifier.fillMaxWidth().height(48.dp).testTag("save-range-slider"),
        enabled = enabled,
        valueRange = 0f..maximum.toFloat(),
        colors = colors,
        startThumb = { marker("save-range-start") },
        endThumb = { marker("save-range-end") },
        track = {
            SliderDefaults.Track(
                it,
                Modifier.height(4.dp).testTag("save-range-track"),
                enabled = enabled,
                colors = colors,
                drawStopIndicator = null,
                thumbTrackGapSize = 0.dp,
                trackInsideCornerSize = 0.dp,
            )
        },
    )
}
