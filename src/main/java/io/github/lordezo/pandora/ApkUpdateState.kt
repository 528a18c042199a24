package io.github.lordezo.pandora

data class ApkUpdateState(
    val release: AppRelease? = null,
    val stage: ApkStage = ApkStage.IDLE,
    val bytes: Long = 0,
    val total: Long = 0,
    val message: String = ""
) {
    /**
     * True only while downloading, patching or verifying.
     */
    val working get() = stage in listOf(ApkStage.DOWNLOADING, ApkStage.PATCHING, ApkStage.VERIFYING)
}
