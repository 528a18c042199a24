package io.github.lordezo.pandora

/**
 * 互換差分 APK の配布情報。
 */
data class ApkDeltaRelease(
    val baseVersion: String,
    val url: String,
    val size: Long,
    val digest: String,
)
