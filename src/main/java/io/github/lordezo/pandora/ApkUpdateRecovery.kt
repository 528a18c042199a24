/*
 * Runs an update step; a non-cancellation exception goes to fallback when canFallback() says so,
 * else to failed, and a fallback's own exception also goes to failed. Cancellation is rethrown.
 */
package io.github.lordezo.pandora

import java.util.concurrent.CancellationException

internal inline fun runApkUpdateStep(
    operation: () -> Unit,
    canFallback: () -> Boolean,
    fallback: (Exception) -> Unit,
    failed: (Exception) -> Unit
) {
    try {
        operation()
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        if (!canFallback()) {
            failed(error)
            return
        }
        try {
            fallback(error)
        } catch (recovery: Exception) {
            if (recovery is CancellationException) throw recovery
            failed(recovery)
        }
    }
}
