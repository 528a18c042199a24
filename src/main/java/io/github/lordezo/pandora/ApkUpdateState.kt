package io.github.lordezo.pandora

data class ApkUpdateState(
    val release: AppRelease? = null,
    val stage: ApkStage = ApkStage.IDLE,
    val bytesSoFar: Long = 0,
    val totalBytes: Long = 0,
    val message: String = "",
    /** True once a failed delta has been recovered by falling back to the full APK. */
    val recovered: Boolean = false,
) {
    /**
     * True only while downloading, patching or verifying.
     */
    val working get() = stage in listOf(ApkStage.DOWNLOADING, ApkStage.PATCHING, ApkStage.VERIFYING)

    /** Share of totalBytes done, or null while the total is unknown. */
    val progress: Float? get() = if (totalBytes > 0) (bytesSoFar.toFloat() / totalBytes).coerceIn(0f, 1f) else null

    /** The stage text or the error, or null when there is none. */
    val detail: String? get() = message.takeIf { it.isNotEmpty() }
}
