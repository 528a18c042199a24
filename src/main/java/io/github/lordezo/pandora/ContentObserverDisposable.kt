/*
 * Undoes two registrations when a Compose effect is disposed: unregisters the content observer
 * from the context's resolver and removes the lifecycle observer from the given lifecycle.
 */
package io.github.lordezo.pandora

import android.content.Context
import android.database.ContentObserver

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ContentObserverDisposable(
    private val context: Context,
    private val observer: ContentObserver,
    private val lifecycle: Lifecycle,
    private val resume: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        context.contentResolver.unregisterContentObserver(observer)
        lifecycle.removeObserver(resume)
    }
}
