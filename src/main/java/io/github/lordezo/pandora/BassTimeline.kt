package io.github.lordezo.pandora

/**
 * Analysis points waiting for playback to reach their time. Used from the playback thread only.
 */
class BassTimeline {
    private val points = ArrayDeque<BassPoint>()

    fun add(point: BassPoint) {
        points.addLast(point)
        while (points.size > 512) points.removeFirst()
    }

    fun clear() = points.clear()

    /** The newest point at or before the position; earlier ones are dropped. Silence if none. */
    fun pointAt(positionUs: Long): BassPoint {
        while (points.size > 1 && points[1].timeUs <= positionUs) points.removeFirst()
        val first = points.firstOrNull()
        return if (first != null && first.timeUs <= positionUs) first else BassPoint(positionUs, 0f)
    }
}
