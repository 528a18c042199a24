package io.github.lordezo.pandora

/**
 * The app-wide state that Store holds: the queue, the settings and the running operation's
 * progress. Every field has a default, so ScreenState() is the idle, empty state.
 */
data class ScreenState(
    val videos: List<Video> = emptyList(),
    val preferences: Preferences = Preferences(),
    val busy: Boolean = false,
    val operation: String = "",
    val message: String = "",
    val progress: Float? = null,
    val detail: String = "",
    val done: Int = 0,
    val total: Int = 0,
    val paused: Boolean = false,
    val stopping: Boolean = false,
    val speed: String = "",
    val eta: Double? = null,
    val current: String = "",
    val remoteActionBusy: Boolean = false,
)
