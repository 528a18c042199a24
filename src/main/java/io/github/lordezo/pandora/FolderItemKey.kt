package io.github.lordezo.pandora

private object FolderItemKey : (Any?) -> Any? {
    /**
     * Null for every item makes the grid fall back to index-based keys.
     */
    override fun invoke(p1: Any?): Any? = null
}
