/*
 * Wraps an uncaught-exception handler so that only the first crash goes to the writer, and then
 * the delegate handler runs.
 */
package io.github.lordezo.pandora

import java.util.concurrent.atomic.AtomicBoolean

internal class RecordingCrashHandler(
    private val write: (Thread, Throwable) -> Unit,
    private val delegate: Thread.UncaughtExceptionHandler,
) : Thread.UncaughtExceptionHandler {
    private val recorded = AtomicBoolean(false)
    override fun uncaughtException(thread: Thread, error: Throwable) {
        // Writer failures are swallowed so that the delegate call is still reached.
        try { if (recorded.compareAndSet(false, true)) write(thread, error) } catch (_: Throwable) {}
        delegate.uncaughtException(thread, error)
    }
}
