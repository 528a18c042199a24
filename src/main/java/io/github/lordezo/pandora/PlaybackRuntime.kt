/*
 * Shared singleton holding observable playback status and an optional removal callback.
 */
package io.github.lordezo.pandora

import kotlinx.coroutines.flow.MutableStateFlow

object PlaybackRuntime {
    val state = MutableStateFlow(PlaybackStatus())
    var removeLibraryItem: ((String) -> Unit)? = null
}
