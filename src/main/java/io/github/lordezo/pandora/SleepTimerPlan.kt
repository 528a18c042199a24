/*
 * Holds a sleep timer as either a millisecond deadline or the URI of the item to stop after, where
 * zero and blank mean off. start builds a plan from a menu choice, and status reports it for
 * display.
 */
package io.github.lordezo.pandora

import kotlin.ranges.coerceAtLeast

internal data class SleepTimerPlan(
    val deadline: Long = 0,
    val endingUri: String = "",
) {
    fun expired(now: Long): Boolean = deadline > 0 && now >= deadline

    /**
     * Rounds up to whole seconds: 1,001 ms left gives 2, and a passed deadline gives 0.
     */
    fun status(now: Long): SleepTimerStatus = SleepTimerStatus(
        remainingSeconds = if (deadline > 0) ((deadline - now).coerceAtLeast(0) + 999L) / 1000L else 0,
        endOfItem = endingUri.isNotBlank(),
    )

    /**
     * True once playback has moved to an item other than the one the plan ends with.
     */
    fun leavesItem(uri: String): Boolean =
        endingUri.isNotBlank() && endingUri != uri

    companion object {
        /**
         * 15, 30 and 60 set a deadline, -1 means the current item's end, and anything else turns
         * the timer off.
         */
        fun start(minutes: Int, now: Long, uri: String): SleepTimerPlan = when (minutes) {
            15, 30, 60 -> SleepTimerPlan(deadline = now + minutes * 60_000L)
            -1 -> SleepTimerPlan(endingUri = uri)
            else -> SleepTimerPlan()
        }
    }
}
