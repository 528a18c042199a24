/*
 * Describes sleep-timer state for display; the label prefers the end-of-item case over remaining
 * seconds.
 */
package io.github.lordezo.pandora

data class SleepTimerStatus(
    val remainingSeconds: Long = 0,
    val endOfItem: Boolean = false,
) {
    val active: Boolean get() = remainingSeconds > 0 || endOfItem

    val label: String
        get() = when {
            endOfItem -> "この曲・動画の終了まで"
            active -> "残り ${durationText(remainingSeconds.toDouble())}"
            else -> "オフ"
        }
}
