/*
 * Maps a list index to its item, then to that item's content type.
 */
package io.github.lordezo.pandora

class LibraryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
