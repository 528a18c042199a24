/*
 * Looks up the item at an index and returns its key.
 */
package io.github.lordezo.pandora

class LibraryItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
