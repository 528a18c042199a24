/*
 * Adapts a per-entry content-type function into a lookup by index into a fixed entry list.
 */
package io.github.lordezo.pandora

private class ItemContentTypeLookup(
    private val contentType: (LibraryEntry) -> Any?,
    private val items: List<LibraryEntry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
