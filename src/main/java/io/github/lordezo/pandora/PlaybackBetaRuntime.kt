/*
 * Process-wide sleep-timer status plus a settable Int callback named setTimer.
 */
package io.github.lordezo.pandora

import kotlinx.coroutines.flow.MutableStateFlow

object PlaybackBetaRuntime {
    val timer = MutableStateFlow(SleepTimerStatus())
    var setTimer: ((Int) -> Unit)? = null
}
