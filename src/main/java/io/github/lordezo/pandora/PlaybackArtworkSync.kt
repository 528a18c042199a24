/*
 * Keeps embedded artwork bytes in the player's playlist limited to the current item. refresh runs
 * at construction, on timeline, item-transition and metadata events, and whenever library covers
 * or the album list change. It strips bytes this class tagged on other items, then launches a job
 * that prepares a JPEG of the current cover on the IO dispatcher and replaces the current item
 * with it. An ArtworkRequest ticket and rechecks of the item and library state drop results that
 * went stale meanwhile, and the publishing flag guards refresh while the class itself replaces
 * items.
 */
package io.github.lordezo.pandora

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Extras key marking artwork this class published; its value is the cover file's name, so a
 * different file yields a different revision.
 */
const val PLAYBACK_ARTWORK_REVISION = "pandora.playbackArtworkRevision"

/** Publishes artwork bytes only for the player's current item. */
class PlaybackArtworkSync(
    private val context: Context,
    private val player: Player,
) : Player.Listener {
    /**
     * Snapshot of the state a request started from, compared again before publishing.
     */
    private data class Input(
        val item: MediaItem,
        val covers: Map<String, String>,
        val albums: List<UserPlaylist>,
    )

    /**
     * A null bytes value means only the artwork uri is published.
     */
    internal data class Prepared(
        val uri: Uri,
        val bytes: ByteArray?,
        val revision: String?,
    )

    /**
     * SupervisorJob keeps a failing artwork job from cancelling the library collector, and the
     * reverse.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val requests = ArtworkRequest()
    private var job: Job? = null
    private var publishing = false

    init {
        player.addListener(this)
        // combine fires once both flows have a value and again on each change; the values are
        // ignored because refresh reads current state itself.
        scope.launch {
            combine(
                LibraryArtwork.state,
                LibraryExtras.state.map { it.albums }.distinctUntilChanged(),
            ) { _, _ -> }.collect { refresh() }
        }
        refresh()
    }

    override fun onEvents(player: Player, events: Player.Events) {
        if (events.containsAny(
                Player.EVENT_TIMELINE_CHANGED,
                Player.EVENT_MEDIA_ITEM_TRANSITION,
                Player.EVENT_MEDIA_METADATA_CHANGED,
            )
        ) refresh()
    }

    // Strips published artwork bytes from every item except the current one,
    // then prepares and publishes the current item's artwork.
    internal fun refresh() {
        // Returns at once while an item replacement is in progress.
        if (publishing) return
        publishing = true
        try {
            for (i in 0 until player.mediaItemCount) {
                if (i == player.currentMediaItemIndex) continue
                val item = player.getMediaItemAt(i)
                if (item.mediaMetadata.artworkData == null) continue
                // Only items carrying both bytes and the revision key are stripped, so artwork set
                // elsewhere stays.
                if (item.mediaMetadata.extras?.containsKey(PLAYBACK_ARTWORK_REVISION) != true) continue
                player.replaceMediaItem(
                    i,
                    item.buildUpon()
                        .setMediaMetadata(
                            item.mediaMetadata.buildUpon()
                                .setArtworkData(null, null)
                                .build(),
                        ).build(),
                )
            }
        } finally {
            publishing = false
        }
        val current = player.currentMediaItem
        // Video items get no artwork; invalidating the requests also makes any running job's
        // result rejected.
        if (current == null || current.mediaMetadata.extras?.getBoolean("video") == true ||
            current.localConfiguration?.mimeType?.startsWith("video/") == true
        ) {
            requests.invalidate()
            job?.cancel()
            return
        }
        val input = Input(current, LibraryArtwork.state.value, LibraryExtras.state.value.albums)
        // A null ticket ends the refresh without cancelling or starting a job.
        val ticket = requests.begin(artworkEntry(current), input) ?: return
        job?.cancel()
        job = scope.launch {
            try {
                val artwork = withContext(Dispatchers.IO) { prepare(current) } ?: return@launch
                // The result is dropped if the ticket is no longer accepted, the current item
                // changed, or covers or albums changed while preparing.
                if (!requests.accepts(ticket) || player.currentMediaItem != current ||
                    LibraryArtwork.state.value != input.covers || LibraryExtras.state.value.albums != input.albums
                ) return@launch
                val extras = Bundle(current.mediaMetadata.extras ?: Bundle.EMPTY)
                // The old revision is always removed, so a result without bytes also clears the
                // tag.
                extras.remove(PLAYBACK_ARTWORK_REVISION)
                artwork.revision?.let { extras.putString(PLAYBACK_ARTWORK_REVISION, it) }
                val metadata =
                    current.mediaMetadata.buildUpon()
                        .setArtworkUri(artwork.uri)
                        .setArtworkData(artwork.bytes, artwork.bytes?.let { MediaMetadata.PICTURE_TYPE_FRONT_COVER })
                        .setExtras(extras)
                        .build()
                val updated = current.buildUpon().setMediaMetadata(metadata).build()
                // Skip replacing when the metadata is unchanged.
                if (updated != current) {
                    requests.begin(artworkEntry(updated), input.copy(item = updated))
                    publishing = true
                    try {
                        player.replaceMediaItem(player.currentMediaItemIndex, updated)
                    } finally {
                        publishing = false
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the job ends cancelled instead of being logged as an
                // error.
                throw e
            } catch (e: Exception) {
                // Failures of a superseded request are not logged.
                if (requests.accepts(ticket)) AppLog.error("再生アートワーク", e)
            }
        }
    }

    /**
     * Runs on the IO dispatcher; null means the item's metadata is left as it is.
     */
    internal fun prepare(item: MediaItem): Prepared? {
        val incoming = artworkEntry(item)
        // Without an album the cover may not match; look up metadata first.
        val entry =
            if (incoming.album.isBlank() && LibraryArtwork.state.value.isNotEmpty() &&
                LibraryArtwork.file(incoming) == null
            ) {
                LibraryMetadata.enrich(context, incoming)
            } else {
                incoming
            }
        val file = LibraryArtwork.file(entry)
        if (file == null) {
            // True when the artwork uri already points to a file under filesDir/artwork.
            val inheritedLocal =
                item.mediaMetadata.artworkUri
                    ?.takeIf { it.scheme == "file" }
                    ?.path
                    ?.startsWith(File(context.filesDir, "artwork").path + "/")
                    ?: false
            // An item with no local artwork uri and no earlier tag is left alone; otherwise the
            // uri is published with null bytes, which clears older ones.
            if (!inheritedLocal && item.mediaMetadata.extras?.containsKey(PLAYBACK_ARTWORK_REVISION) != true) return null
            // No cached file: publish only the artwork uri.
            return Prepared(carArtworkUri(context, entry, null, context.packageName), null, null)
        }
        val bitmap = loadArtworkBitmap(context, Uri.fromFile(file), 256)
        val bytes = try {
            ByteArrayOutputStream().use { out ->
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out))
                // Encoded bytes must fall within 1..65536; anything else throws
                // IllegalStateException, which the job logs.
                out.toByteArray().also { check(it.size in 1..65536) }
            }
        } finally {
            // The bitmap is recycled even when compression fails.
            bitmap.recycle()
        }
        // The file name serves as the revision stored under PLAYBACK_ARTWORK_REVISION.
        return Prepared(carArtworkUri(context, entry, null, context.packageName), bytes, file.name)
    }

    fun close() {
        // Invalidating first rejects any pending result; cancelling the scope then stops both the
        // collector and the job.
        requests.invalidate()
        scope.cancel()
        player.removeListener(this)
    }
}
