/*
 * Wraps an audio sink so raw PCM passing through it is analysed for bass level or spectrum bars.
 * configure picks a detector from the format. handleBuffer feeds each new buffer to it before the
 * delegate consumes it, and the detector's points land in a timeline. getCurrentPositionUs then
 * publishes the point for the current output position. Switch changes, flushes, discontinuities
 * and resets clear all analysis state.
 */
package io.github.lordezo.pandora

import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink
import java.nio.ByteBuffer

class BassAudioSink(
    delegate: AudioSink,
    private val enabled: () -> Boolean = { BassRuntime.enabled },
    private val publish: (Float) -> Unit = { BassRuntime.level.value = it },
    private val bars: () -> Boolean = { BassRuntime.bars },
    private val publishSpectrum: (List<Float>) -> Unit = { BassRuntime.spectrum.value = it },
) : ForwardingAudioSink(delegate) {
    // Built by factory, where true gives spectrum bars and false a bass level detector; factory is
    // kept so the detector can be rebuilt when the bars switch flips.
    private var detector: PcmLevelDetector? = null
    private var factory: ((Boolean) -> PcmLevelDetector)? = null
    private var activeBars = false
    private var playing = false
    private var active = false
    private val timeline = BassTimeline()
    // Last buffer and time analysed; handleBuffer can receive the same buffer again when the
    // delegate did not consume it all, and these keep it from being analysed twice.
    private var buffer: ByteBuffer? = null
    private var bufferTime = Long.MIN_VALUE
    // Set when a detector throws; analysis stays off until the next clear.
    private var failed = false

    override fun configure(config: AudioSink.AudioSinkConfig) {
        super.configure(config)
        val format = config.format
        val encoding = when (format.pcmEncoding) {
            C.ENCODING_PCM_8BIT -> BassPcm.U8
            C.ENCODING_PCM_16BIT -> BassPcm.S16
            C.ENCODING_PCM_16BIT_BIG_ENDIAN -> BassPcm.S16_BE
            C.ENCODING_PCM_24BIT -> BassPcm.S24
            C.ENCODING_PCM_24BIT_BIG_ENDIAN -> BassPcm.S24_BE
            C.ENCODING_PCM_32BIT -> BassPcm.S32
            C.ENCODING_PCM_32BIT_BIG_ENDIAN -> BassPcm.S32_BE
            C.ENCODING_PCM_FLOAT -> BassPcm.F32
            C.ENCODING_PCM_FLOAT_BIG_ENDIAN -> BassPcm.F32_BE
            C.ENCODING_PCM_DOUBLE -> BassPcm.F64
            C.ENCODING_PCM_DOUBLE_BIG_ENDIAN -> BassPcm.F64_BE
            else -> null
        }
        // Null unless the input is raw PCM in a known encoding with 1000 to 384000 Hz and 1 to 32
        // channels, leaving the sink a plain pass-through; the ranges match BassDetector's require
        // checks.
        val makeDetector: ((Boolean) -> PcmLevelDetector)? =
            if (
                format.sampleMimeType == MimeTypes.AUDIO_RAW &&
                encoding != null &&
                format.sampleRate in 1_000..384_000 &&
                format.channelCount in 1..32
            ) {
                {
                    if (it) {
                        SpectrumDetector(
                            sampleRate = format.sampleRate,
                            channels = format.channelCount,
                            encoding = encoding,
                        )
                    } else {
                        BassDetector(
                            sampleRate = format.sampleRate,
                            channels = format.channelCount,
                            encoding = encoding,
                        )
                    }
                }
            } else {
                null
            }
        factory = makeDetector
        activeBars = bars()
        detector = makeDetector?.invoke(activeBars)
        // Resets the new detector and publishes zero so nothing from the previous stream lingers.
        clear()
    }

    private fun clear() {
        detector?.reset()
        timeline.clear()
        buffer = null
        bufferTime = Long.MIN_VALUE
        failed = false
        publish(0f)
        publishSpectrum(emptyList())
    }

    private fun sync() {
        val next = enabled()
        val nextBars = bars()
        // A bars change builds a fresh detector of the other kind and drops old points.
        if (nextBars != activeBars) {
            activeBars = nextBars
            detector = factory?.invoke(nextBars)
            clear()
        }
        // Turning analysis on or off also clears, so stale points are never published after
        // re-enabling.
        if (next == active) return
        active = next
        clear()
    }

    override fun handleBuffer(
        buffer: ByteBuffer,
        presentationTimeUs: Long,
        encodedAccessUnitCount: Int,
    ): Boolean {
        sync()
        val current = detector
        if (
            active &&
            !failed &&
            current != null &&
            presentationTimeUs != C.TIME_UNSET &&
            (this.buffer !== buffer || bufferTime != presentationTimeUs)
        ) {
            this.buffer = buffer
            bufferTime = presentationTimeUs
            // The detector must leave the buffer position alone because the delegate consumes it
            // afterwards; the delegate gets the buffer whether analysis ran, was skipped or
            // failed.
            runCatching { current.read(buffer, presentationTimeUs, timeline::add) }
                .onFailure {
                    failed = true
                    timeline.clear()
                    publish(0f)
                    publishSpectrum(emptyList())
                }
        }
        return super.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount)
    }

    // Polled by the player; the delegate position is read first and the timeline point for it is
    // published, so levels follow what is heard rather than what was decoded. Inactive, paused or
    // unknown positions publish zero.
    override fun getCurrentPositionUs(sourceEnded: Boolean): Long {
        val position = super.getCurrentPositionUs(sourceEnded)
        sync()
        if (!active || !playing || position == AudioSink.CURRENT_POSITION_NOT_SET) {
            publish(0f)
            publishSpectrum(emptyList())
            return position
        }
        val point = timeline.pointAt(position)
        publish(point.level)
        publishSpectrum(point.spectrum)
        return position
    }

    override fun play() {
        playing = true
        super.play()
    }

    override fun pause() {
        playing = false
        publish(0f)
        publishSpectrum(emptyList())
        super.pause()
    }

    override fun flush() {
        clear()
        super.flush()
    }

    override fun handleDiscontinuity() {
        clear()
        super.handleDiscontinuity()
    }

    override fun reset() {
        playing = false
        clear()
        super.reset()
    }

    override fun release() {
        playing = false
        clear()
        super.release()
    }
}
