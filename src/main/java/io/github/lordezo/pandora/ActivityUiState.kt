package io.github.lordezo.pandora

/** What the app's own activity screens show. */
sealed interface ActivityUiState {
    enum class UpdateStage { WORKING, READY, FAILED }

    /** The update screen: the release being fetched, its progress and what can be done now. */
    data class Update(
        val version: String?,
        val size: Long,
        val stage: UpdateStage,
        val progress: Float?,
        val recovered: Boolean,
        val detail: String?,
        val actionDetail: String?,
        val installBusy: Boolean,
        val busy: Boolean,
        val remoteActionBusy: Boolean,
    ) : ActivityUiState
}
