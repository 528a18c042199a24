/*
 * Names the states an APK update passes through, including failure.
 */
package io.github.lordezo.pandora

enum class ApkStage { IDLE, DOWNLOADING, PATCHING, VERIFYING, READY, ERROR }
