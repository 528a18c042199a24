/*
 * Draws a Compose playback progress track whose played part can show a travelling wave, a
 * bass-scaled wave, spectrum bars or two filled notification wave layers. The composable watches
 * whether the host lifecycle is at least STARTED and combines that with enabled, playing and the
 * slider position to decide whether the track moves. While it moves, a frame loop feeds elapsed
 * time, scaled by MotionDurationScale, plus the current BassRuntime level and spectrum into a
 * PlaybackEffectMotion scheduler. Whenever the scheduler reports a change, a frame counter is
 * bumped, and the Canvas reads it to redraw from the scheduler's phase, bass and spectrum.
 * playbackWaveOffset supplies the vertical offsets for the WAVE and BASS paths.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.sin

/**
 * Returns the vertical offset of a sine wave at x inside a played segment, where phase is measured
 * in whole wavelengths. For example, with x 7, playedWidth 100, wavelength 28, amplitude 4 and
 * phase 0, the sine is sin(π/2) = 1 and the envelope is min(1, 7 / 14) = 0.5, so the result is 2.
 */
internal fun playbackWaveOffset(
    x: Float,
    playedWidth: Float,
    wavelength: Float,
    amplitude: Float,
    phase: Float,
): Float {
    // Any non-finite input, an x at or beyond either end, or a non-positive wavelength or
    // amplitude yields 0. This pins both ends of the path to the midline.
    if (!x.isFinite() || !playedWidth.isFinite() || !wavelength.isFinite() || !amplitude.isFinite() ||
        !phase.isFinite() || x <= 0f || x >= playedWidth || wavelength <= 0f || amplitude <= 0f) return 0f
    // Fade the wave in and out over half a wavelength at both ends of the played segment.
    val envelope = minOf(1f, minOf(x, playedWidth - x) / (wavelength * 0.5f)).coerceAtLeast(0f)
    // Subtracting phase means a growing phase moves each crest toward larger x, so the wave
    // travels along the track.
    return (sin((x.toDouble() / wavelength - phase) * (2 * PI)) * amplitude * envelope).toFloat()
}

/**
 * A playback progress track that animates the played part with the selected [effect]
 * while playback is running and the host lifecycle is at least started.
 */
@Composable
fun WavyPlaybackTrack(
    state: SliderState,
    enabled: Boolean,
    playing: Boolean,
    color: Color,
    effect: PlaybackEffect = PlaybackEffect.WAVE,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle so that a new owner re-reads its current state instead of keeping a
    // stale flag.
    val started = remember(lifecycle) { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) }
    DisposableEffect(lifecycle) {
        // Every event re-reads currentState rather than interpreting the event, so the flag always
        // matches the lifecycle's present state.
        val observer = LifecycleEventObserver { _, _ ->
            started.value = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        }
        lifecycle.addObserver(observer)
        // Removing the observer here also detaches it from the old lifecycle when the key changes.
        onDispose { lifecycle.removeObserver(observer) }
    }
    // The track only animates while enabled, playing, visible and inside the slider range.
    val moving = enabled && playing && started.value &&
        state.value >= state.valueRange.start && state.value < state.valueRange.endInclusive
    // The flow is built once and only emits when the preference flips. Its initial value is read
    // synchronously, so the first composition already uses the current setting.
    val bassEnabled by remember {
        Store.state
            .map { it.preferences.libraryNotificationBass }
            .distinctUntilChanged()
    }.collectAsStateWithLifecycle(Store.state.value.preferences.libraryNotificationBass)
    val reactsToBass = effect.reactsToBass(bassEnabled)
    // A new scheduler is made when the effect or bass reaction changes, and because the frame
    // counter is keyed to it, the counter restarts at 0.
    val scheduler = remember(effect, reactsToBass) { PlaybackEffectMotion(effect, reactsToBass) }
    val frame = remember(scheduler) { mutableIntStateOf(0) }
    // Relaunched whenever moving or the scheduler changes, which cancels the previous frame loop.
    LaunchedEffect(moving, scheduler) {
        // Each restart clears the scheduler and bumps the counter only if clearing changed
        // something, so a stopped track redraws once in its resting state.
        if (scheduler.clear()) frame.intValue++
        if (!moving) return@LaunchedEffect
        val context = currentCoroutineContext()
        val scale = context[MotionDurationScale]
        // The first frame's timestamp becomes the baseline, so the first measured step spans only
        // one frame.
        var previous = withFrameNanos { it }
        while (context.isActive) {
            withFrameNanos { now ->
                val scaleFactor = scale?.scaleFactor ?: 1f
                // A zero or non-finite scale clears the motion instead of dividing by it. With a
                // scale of 2, a 16 ms frame advances the motion by 8 ms.
                if (scaleFactor.isFinite() && scaleFactor > 0f) {
                    // Elapsed seconds since the previous frame, adjusted by the animator duration scale.
                    val elapsed = (now - previous) / 1e9 / scaleFactor
                    if (scheduler.advance(elapsed, BassRuntime.level.value.toFloat(), BassRuntime.spectrum.value)) {
                        frame.intValue++
                    }
                } else if (scheduler.clear()) {
                    frame.intValue++
                }
                // The baseline is updated in both branches, so resuming after a zero-scale period
                // does not produce one large jump.
                previous = now
            }
        }
    }
    // Disabled tracks use the standard disabled alpha.
    val trackColor = if (!enabled) color.copy(alpha = 0.38f) else color
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // One Path is reused across draw passes and reset before each shape.
    val sample = remember { Path() }
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(if (effect != PlaybackEffect.WAVE) 26.dp else 12.dp)
            .testTag("playback-position-track"),
    ) {
        // Reading the frame counter makes this draw pass observe motion updates.
        @Suppress("UNUSED_EXPRESSION") frame.intValue
        val clock = scheduler.phase.toFloat()
        // A zero scale flattens every effect when the track is not moving or the scheduler is
        // inactive.
        val amplitudeScale = if (moving && scheduler.active) 1f else 0f
        val histogram = scheduler.spectrum
        val span = state.valueRange.endInclusive - state.valueRange.start
        // For a range of 0..200, a value of 50 and a width of 400, the fraction is 0.25 and played
        // is 100. An empty range draws nothing as played.
        val fraction = if (span > 0f) ((state.value - state.valueRange.start) / span).coerceIn(0f, 1f) else 0f
        val played = size.width * fraction
        val midY = size.height / 2f
        val stroke = (if (effect == PlaybackEffect.NOTIFICATION) 5 else 3).dp.toPx()
        val effectHeight = 10.dp.toPx()
        val direction = if (rtl) -1f else 1f
        // Mirror the track horizontally in right-to-left layouts.
        withTransform({ scale(direction, 1f, center) }) {
            // The unplayed remainder is drawn at 22% of the track's alpha.
            if (played < size.width) {
                drawLine(
                    trackColor.copy(alpha = trackColor.alpha * 0.22f),
                    start = Offset(played, midY),
                    end = Offset(size.width, midY),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
            }
            if (effect == PlaybackEffect.BARS && amplitudeScale > 0f) {
                val columns = histogram.size
                // Each spectrum entry gets an equal column with its bar centred in it. Bar width
                // is 65% of the column, capped at 6dp. An empty histogram runs no iterations.
                val pitch = size.width / columns
                val tick = (pitch * 0.65f).coerceAtMost(6.dp.toPx())
                for (index in histogram.indices) {
                    val up = histogram[index].coerceIn(0f, 1f) * effectHeight
                    val x = pitch * (index + 0.5f)
                    // Bars shorter than half a pixel are skipped, and bars past the played point
                    // are drawn at 30% alpha.
                    if (up > 0.5f && tick > 0f) {
                        val barColor = if (x <= played) trackColor else trackColor.copy(alpha = trackColor.alpha * 0.3f)
                        drawLine(barColor, start = Offset(x, midY), end = Offset(x, midY - up), strokeWidth = tick, cap = StrokeCap.Round)
                    }
                }
            }
            if (played > 0f) {
                if (effect == PlaybackEffect.BARS) {
                    drawLine(trackColor, start = Offset(0f, midY), end = Offset(played, midY), strokeWidth = stroke, cap = StrokeCap.Round)
                } else if (effect == PlaybackEffect.NOTIFICATION) {
                    drawLine(trackColor, start = Offset(0f, midY), end = Offset(played, midY), strokeWidth = stroke, cap = StrokeCap.Round)
                    // Two translucent wave layers rise above the played line.
                    for (layer in 0 until 2) {
                        sample.reset()
                        sample.moveTo(0f, midY)
                        // The curve is sampled about every 2dp, with at least one step even for a
                        // tiny played width.
                        val steps = ceil(played / 2.dp.toPx()).toInt().coerceAtLeast(1)
                        for (step in 1..steps) {
                            val x = played * step / steps
                            val wavelength = (if (layer == 0) 170 else 140).dp.toPx()
                            val lift = (if (layer == 0) 9 else 6).dp.toPx() * amplitudeScale
                            // When the effect ignores bass, the multiplier stays at 1, so the lift
                            // is fixed.
                            val bass = if (reactsToBass) scheduler.bass else 1f
                            sample.lineTo(
                                x,
                                midY - stroke / 2f - notificationWaveHeight(
                                    x,
                                    played,
                                    wavelength,
                                    lift * bass,
                                    (if (layer == 0) 1f else 0.8f) * clock + layer * 0.35f,
                                ),
                            )
                        }
                        // Returning to the midline and closing the path makes each layer a filled
                        // shape sitting on the played line.
                        sample.lineTo(played, midY)
                        sample.close()
                        drawPath(sample, trackColor.copy(alpha = trackColor.alpha * (if (layer == 0) 0.5f else 0.9f)))
                    }
                } else {
                    val amplitude = (if (effect == PlaybackEffect.BASS) 9.dp.toPx() * scheduler.bass else 4.dp.toPx()) * amplitudeScale
                    // When the amplitude is negligible, a straight line replaces the sampled path,
                    // which also covers the non-moving case.
                    if (amplitude < 0.01f) {
                        drawLine(trackColor, start = Offset(0f, midY), end = Offset(played, midY), strokeWidth = stroke, cap = StrokeCap.Round)
                    } else {
                        sample.reset()
                        sample.moveTo(0f, midY)
                        val steps = ceil(played / 2.dp.toPx()).toInt().coerceAtLeast(1)
                        for (step in 1..steps) {
                            val x = played * step / steps
                            sample.lineTo(
                                x,
                                playbackWaveOffset(
                                    x,
                                    played,
                                    (if (effect == PlaybackEffect.BASS) 48 else 28).dp.toPx(),
                                    amplitude,
                                    clock,
                                ) + midY,
                            )
                        }
                        drawPath(sample, trackColor, style = Stroke(width = stroke, cap = StrokeCap.Round))
                    }
                }
            }
        }
    }
}
