/*
 * Keeps a transfer's stop reason in an atomic reference, so one thread can pause or cancel while a
 * worker polls check.
 */
package io.github.lordezo.pandora

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

class TransferControl {
    private val reason = AtomicReference(StopReason.NONE)
    /**
     * Pause only takes effect from NONE, so it never overrides an earlier cancel.
     */
    fun pause() { reason.compareAndSet(StopReason.NONE, StopReason.PAUSE) }
    fun cancel() { reason.set(StopReason.CANCEL) }
    val paused: Boolean get() = reason.get() == StopReason.PAUSE
    val stopped: Boolean get() = reason.get() != StopReason.NONE
    /**
     * Once stopped, this throws a CancellationException whose message distinguishes a pause from a
     * cancel.
     */
    fun check() = if (stopped) throw CancellationException(if (paused) "一時停止" else "キャンセル") else Unit
}
