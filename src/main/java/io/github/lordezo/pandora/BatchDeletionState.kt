package io.github.lordezo.pandora

/**
 * One batch deletion: entries are deleted in order, index points at the next one, deleted holds
 * the uris that are gone and failed counts the ones kept. consent is the request waiting for the
 * user's answer, and responding is set while that answer is being acted on.
 */
data class BatchDeletionState(
    val id: String,
    val entries: List<LibraryEntry>,
    val index: Int = 0,
    val deleted: Set<String> = emptySet(),
    val failed: Int = 0,
    val consent: LibraryDeleteResult.Consent? = null,
    val responding: Boolean = false,
) {
    val finished get() = index >= entries.size

    fun completed(deleted: Boolean) = copy(
        index = index + 1,
        deleted = if (deleted) this.deleted + entries[index].uri else this.deleted,
        failed = if (deleted) failed else failed + 1,
        consent = null,
        responding = false,
    )
}
