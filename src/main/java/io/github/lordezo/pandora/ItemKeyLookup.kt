/*
 * Turns a per-entry key function into a lookup by list index.
 */
package io.github.lordezo.pandora

private class ItemKeyLookup(
    private val key: (LibraryEntry) -> Any,
    private val items: List<LibraryEntry>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
