package io.github.lordezo.pandora

/** The update screen's actions, handled by AppUpdateActivity. */
class ActivityUpdateCallbacks(
    val onInstall: () -> Unit,
    val onRetry: () -> Unit,
    val onSettings: () -> Unit,
    val onClose: () -> Unit,
    val onDiscard: () -> Unit,
)
