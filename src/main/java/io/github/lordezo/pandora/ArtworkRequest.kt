/*
 * Tracks the newest artwork request: begin hands out increasing tickets, accepts passes only the
 * latest, and invalidate voids every outstanding ticket.
 */
package io.github.lordezo.pandora

internal class ArtworkRequest {
    private var entry: LibraryEntry? = null
    private var revision: Any? = null
    private var generation = 0L

    fun begin(next: LibraryEntry, revision: Any? = null): Long? {
        // Repeating the same entry and revision returns null, so no new ticket is issued.
        if (entry == next && this.revision == revision) return null
        entry = next
        this.revision = revision
        return ++generation
    }

    fun invalidate() {
        entry = null
        revision = null
        ++generation
    }

    fun accepts(ticket: Long): Boolean = ticket == generation
}
