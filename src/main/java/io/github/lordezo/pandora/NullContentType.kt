package io.github.lordezo.pandora

/**
 * Gives every item the same null content type for lazy layout reuse.
 */
private object NullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
