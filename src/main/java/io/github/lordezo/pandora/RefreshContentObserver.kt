/*
 * Increments a Compose int counter on each content change, so composables reading it recompose.
 * Callbacks arrive through the given handler.
 */
package io.github.lordezo.pandora

import android.database.ContentObserver
import android.os.Handler
import androidx.compose.runtime.MutableIntState

class RefreshContentObserver(
    private val refresh: MutableIntState,
    handler: Handler
) : ContentObserver(handler) {

    override fun onChange(selfChange: Boolean) {
        refresh.intValue++
    }
}
