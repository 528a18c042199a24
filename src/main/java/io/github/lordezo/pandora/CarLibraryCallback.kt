/*
 * Serves the app's music library to car browsers through a Media3 library session: it admits or
 * rejects connecting controllers, turns catalog nodes into browsable or playable MediaItems, and
 * resolves requested items into playback queues. Browse, search and playback requests run as
 * coroutines in one main-thread scope, bridged to ListenableFuture by `later`, and each reads a
 * CarMusicCatalog from `catalog()`, which is mutex-guarded and cached briefly. Changes to
 * downloads, LibraryExtras, LibraryArtwork or the repository revision reach `invalidate`, which
 * drops the cache and notifies every visited parent id. `attach` must receive the session before
 * any notification can go out, and `close` stops observation and cancels pending work.
 */
package io.github.lordezo.pandora

import android.content.Context
import android.database.ContentObserver
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.MediaStore

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The two function parameters supply the raw entries and collections a catalog is built from; by
 * default they read LibraryRepository and the current LibraryExtras state.
 */
class CarLibraryCallback(
    val context: Context,
    private val loadEntries: suspend () -> List<LibraryEntry> = { LibraryRepository.load(context) },
    private val collections: () -> LibraryCollections = { LibraryExtras.state.value },
) : MediaLibraryService.MediaLibrarySession.Callback {
    // Set by attach and cleared by close; while it is null, invalidate still drops the cache but
    // notifies no one.
    private var session: MediaLibraryService.MediaLibrarySession? = null
    // SupervisorJob keeps one failed request from cancelling the others, and the main dispatcher
    // keeps cached, revision and visited on a single thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutex = Mutex()
    private var cached: CarMusicCatalog? = null
    // Elapsed-realtime milliseconds at which cached was stored, used for the 10-second age check.
    private var loadedAt = 0L
    // Incremented by every invalidate; catalog compares it before and after loading to detect a
    // change during the build.
    private var revision = 0L
    // Parent ids that invalidate notifies; it starts with the fixed top-level ids, gains each
    // parent successfully browsed in onGetChildren, and never shrinks.
    private val visited = mutableSetOf(CAR_ROOT, CAR_SONGS,
        CAR_ALBUMS, CAR_FAVORITES, CAR_PLAYLISTS)
    // The handler is on the main looper, so onChange runs on the same thread as the other state
    // changes.
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) = invalidate()
    }

    fun attach(value: MediaLibraryService.MediaLibrarySession) {
        session = value
        // A failed registration is swallowed; the session still works but is not told about
        // download changes.
        runCatching {
            context.contentResolver.registerContentObserver(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, true, observer)
        }
        // combine emits only after all three flows have emitted once, and distinctUntilChanged
        // skips a triple equal to the previous one, so each real change invalidates once.
        scope.launch {
            combine(
                LibraryExtras.state,
                LibraryArtwork.state,
                LibraryRepository.revision,
                ::Triple,
            ).distinctUntilChanged().collect { invalidate() }
        }
    }

    internal fun invalidate() {
        revision += 1
        cached = null
        // Int.MAX_VALUE is passed as the child count with no params, for every id in visited.
        visited.forEach { session?.notifyChildrenChanged(it, Int.MAX_VALUE, null) }
    }

    fun close() {
        context.contentResolver.unregisterContentObserver(observer)
        // Cancelling the scope also cancels pending `later` jobs, whose futures are then cancelled
        // by their completion handler.
        scope.cancel()
        session = null
    }

    override fun onConnectAsync(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
    ): ListenableFuture<MediaSession.ConnectionResult> {
        val own = controller.uid == Process.myUid()
        // Installed certificate hashes are looked up only for a foreign, untrusted controller
        // whose package name is verified; every other case passes an empty set.
        val allowed = carClientAllowed(
            ownUid = own,
            mediaTrusted = controller.isTrusted,
            packageVerified = controller.isPackageNameVerified,
            packageName = controller.packageName,
            certificateHashes = if (
                own || controller.isTrusted || !controller.isPackageNameVerified
            ) {
                emptySet()
            } else {
                carInstalledCertificateHashes(context, controller.packageName)
            },
        )
        // Connections from this app's own process are not logged.
        if (!own) {
            AppLog.info(
                "Android Auto",
                "接続 ${controller.packageName}: 許可=$allowed / trusted=${controller.isTrusted} / verified=${controller.isPackageNameVerified}",
            )
        }
        // Accepted controllers get the default session, library and player commands; rejected ones
        // get no session.
        return Futures.immediateFuture(if (!allowed) MediaSession.ConnectionResult.reject() else {
            MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(
                    MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS)
                .setAvailablePlayerCommands(
                    MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS)
                .build()
        })
    }

    // Cached for 10 seconds; a catalog built while the library changed is not cached.
    internal suspend fun catalog(): CarMusicCatalog = mutex.withLock {
        // Example: a catalog stored at 1000 ms is reused at 10999 ms (age 9999) but rebuilt at
        // 11000 ms; the return leaves catalog from inside withLock, which still releases the
        // mutex.
        cached?.takeIf { SystemClock.elapsedRealtime() - loadedAt < 10_000 }?.let { return it }
        // Captured before the suspending loads, so an invalidate that runs during them changes
        // revision and the built catalog is returned but not cached.
        val observedRevision = revision
        val entries = loadEntries()
        val extra = collections()
        // Only the catalog construction moves to Dispatchers.Default; the cache fields are written
        // back on the calling dispatcher.
        val built = withContext(Dispatchers.Default) { CarMusicCatalog(entries, extra) }
        if (observedRevision == revision) {
            cached = built
            loadedAt = SystemClock.elapsedRealtime()
        }
        built
    }

    // Runs block in scope and completes the returned future with its result, its failure or a
    // cancellation.
    private fun <T> later(block: suspend () -> T): ListenableFuture<T> {
        val future = SettableFuture.create<T>()
        val job = scope.launch {
            try {
                future.set(block())
            } catch (cancelled: CancellationException) {
                // The future is cancelled and the exception rethrown so the coroutine itself ends
                // as cancelled rather than failed.
                future.cancel(false)
                throw cancelled
            } catch (error: Exception) {
                AppLog.error("車載ライブラリー", error)
                // Any other exception, including the error and require failures in the callbacks,
                // is logged and delivered as the future's failure.
                future.setException(error)
            }
        }
        // When the caller cancels the future, the matching coroutine is cancelled too.
        future.addListener({ if (future.isCancelled) job.cancel() }, MoreExecutors.directExecutor())
        // A job cancelled before its body ran, as after close(), never set the future.
        job.invokeOnCompletion { future.cancel(false) }
        return future
    }

    // Built afresh on each call; its extras advertise search support and content-style hints, and
    // onGetLibraryRoot copies them into the returned params.
    internal fun rootItem(): MediaItem = MediaItem.Builder()
        .setMediaId(CAR_ROOT)
        .setMediaMetadata(MediaMetadata.Builder()
            .setTitle("Youtube Pandora!")
            .setIsBrowsable(true).setIsPlayable(false)
            .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
            .setExtras(Bundle().apply {
                putBoolean("android.media.browse.SEARCH_SUPPORTED", true)
                putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2)
                putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1)
            }).build()).build()

    override fun onGetLibraryRoot(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        params: MediaLibraryService.LibraryParams?,
    ): ListenableFuture<LibraryResult<MediaItem>> {
        // The caller's extras are copied first and the root extras laid over them, so root keys
        // win when both set the same key.
        val merged = MediaLibraryService.LibraryParams.Builder()
            .setExtras(Bundle(params?.extras ?: Bundle.EMPTY).apply {
                putAll(rootItem().mediaMetadata.extras ?: Bundle.EMPTY)
            }).build()
        AppLog.info("Android Auto", "ライブラリー入口: ${browser.packageName}")
        return Futures.immediateFuture(LibraryResult.ofItem(rootItem(), merged))
    }

    internal suspend fun browseItem(
        node: CarMusicNode,
        catalog: CarMusicCatalog,
        caller: String,
    ): MediaItem = withContext(Dispatchers.IO) {
        // A node with an entry becomes a playable song; a node without one is browsable, typed as
        // an album when node.album is set and as a mixed folder otherwise.
        val builder = MediaMetadata.Builder()
            .setTitle(node.title).setSubtitle(node.subtitle)
            .setIsBrowsable(node.entry == null)
            .setIsPlayable(node.entry != null)
            .setMediaType(
                if (node.entry != null) MediaMetadata.MEDIA_TYPE_MUSIC
                else if (node.album != null) MediaMetadata.MEDIA_TYPE_ALBUM
                else MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
            .setExtras(Bundle().apply {
                // The single-item hint is 2 for browsable nodes and 1 for songs.
                putInt("android.media.browse.CONTENT_STYLE_SINGLE_ITEM_HINT",
                    if (node.entry == null) 2 else 1)
                putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2)
                putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1)
            })
        node.entry?.let {
            builder.setArtist(it.artist).setAlbumTitle(it.album).setAlbumArtist(it.albumArtist)
            // A zero or negative duration leaves the duration unset.
            if (it.durationMs > 0) builder.setDurationMs(it.durationMs)
        }
        // Artwork comes from the catalog's cover entry; the album is passed only for browsable
        // nodes, so songs pass null.
        catalog.coverEntry(node)?.let {
            builder.setArtworkUri(carArtworkUri(
                context, it, node.album.takeIf { node.entry == null }, caller))
        }
        MediaItem.Builder().setMediaId(node.id).setMediaMetadata(builder.build()).build()
    }

    override fun onGetItem(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        mediaId: String,
    ) = later {
        // The root id is answered without loading the catalog.
        if (mediaId == CAR_ROOT) LibraryResult.ofItem(rootItem(), null) else {
            val catalog = catalog()
            // An id absent from the catalog yields RESULT_ERROR_BAD_VALUE instead of a failed
            // future.
            val node = catalog.item(mediaId) ?: return@later LibraryResult.ofError(
                LibraryResult.RESULT_ERROR_BAD_VALUE)
            LibraryResult.ofItem(browseItem(node, catalog, browser.packageName), null)
        }
    }

    override fun onGetChildren(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        parentId: String,
        page: Int,
        pageSize: Int,
        params: MediaLibraryService.LibraryParams?,
    ) = later {
        val catalog = catalog()
        // Unknown parents return a bad-value result before visited is updated, so only known
        // parents ever receive change notifications.
        val nodes = catalog.children(parentId, page, pageSize) ?: return@later LibraryResult.ofError(
            LibraryResult.RESULT_ERROR_BAD_VALUE)
        visited += parentId
        // The label only selects the wording of the log line.
        val label = when {
            parentId == CAR_ROOT -> "カテゴリー"
            parentId == CAR_ALBUMS -> "アルバム"
            parentId.startsWith("car:album:") -> "アルバム内の曲"
            else -> "一覧"
        }
        AppLog.info("Android Auto", "$label: ${nodes.size}件")
        LibraryResult.ofItemList(nodes.map { browseItem(it, catalog, browser.packageName) }, params)
    }

    override fun onSearch(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        query: String,
        params: MediaLibraryService.LibraryParams?,
    ) = later {
        // Only the match count is reported here; onGetSearchResult runs the search again to page
        // the results.
        val count = catalog().search(query).size
        session.notifySearchResultChanged(browser, query, count, params)
        LibraryResult.ofVoid(params)
    }

    override fun onGetSearchResult(
        session: MediaLibraryService.MediaLibrarySession,
        browser: MediaSession.ControllerInfo,
        query: String,
        page: Int,
        pageSize: Int,
        params: MediaLibraryService.LibraryParams?,
    ) = later {
        val catalog = catalog()
        // carPage slices the full match list by page and pageSize.
        val nodes = carPage(catalog.search(query), page, pageSize)
        LibraryResult.ofItemList(nodes.map {
            browseItem(it, catalog, browser.packageName)
        }, params)
    }

    // Each entry becomes a playable music item via mediaItem, with artwork recomputed for the
    // caller and no album passed.
    internal suspend fun playbackItems(
        entries: List<LibraryEntry>,
        caller: String,
    ): List<MediaItem> = withContext(Dispatchers.IO) {
        entries.map { entry ->
            mediaItem(entry).let { item ->
                item.buildUpon().setMediaMetadata(item.mediaMetadata.buildUpon()
                    .setIsBrowsable(false).setIsPlayable(true)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                    .setArtworkUri(carArtworkUri(context, entry, null, caller))
                    .build()).build()
            }
        }
    }

    override fun onAddMediaItems(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: List<MediaItem>,
    ): ListenableFuture<List<MediaItem>> {
        // Items from this app's own process are returned unchanged without loading the catalog.
        if (controller.uid == Process.myUid()) return Futures.immediateFuture(mediaItems)
        return later {
            val catalog = catalog()
            // An id missing from the catalog, or naming a node without an entry, fails the whole
            // request.
            playbackItems(mediaItems.map {
                catalog.item(it.mediaId)?.entry
                    ?: error("音楽が見つかりません。")
            }, controller.packageName)
        }
    }

    override fun onSetMediaItems(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        mediaItems: List<MediaItem>,
        startIndex: Int,
        startPositionMs: Long,
    ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
        // Items from this app that are already resolved and carry no search are passed through.
        if (
            controller.uid == Process.myUid() && mediaItems.all { it.localConfiguration != null } &&
            mediaItems.none { !it.requestMetadata.searchQuery.isNullOrBlank() }
        ) return Futures.immediateFuture(
            MediaSession.MediaItemsWithStartPosition(mediaItems, startIndex, startPositionMs))
        return later {
            require(mediaItems.isNotEmpty())
            val catalog = catalog()
            // C.INDEX_UNSET starts at the first item.
            val index = if (startIndex == C.INDEX_UNSET) 0 else startIndex
            require(index in mediaItems.indices)
            val item = mediaItems[index]
            val query = item.requestMetadata.searchQuery
            // A search query on the starting item replaces the whole list with all matches from
            // index 0; a single item expands through catalog.queue; otherwise each item is
            // resolved in order and the index kept, e.g. three ids with startIndex 1 give a
            // three-song queue starting at the second.
            val queue = when {
                !query.isNullOrBlank() -> {
                    val matches = catalog.search(query).mapNotNull { it.entry }
                    require(matches.isNotEmpty()) { "曲が見つかりません。" }
                    CarMusicQueue(matches, 0)
                }
                mediaItems.size == 1 -> catalog.queue(item.mediaId)
                    ?: error("音楽が見つかりません。")
                else -> CarMusicQueue(mediaItems.map {
                    catalog.item(it.mediaId)?.entry ?: error("音楽が見つかりません。")
                }, index)
            }
            // carStartPosition receives the requested position together with the duration of the
            // song the queue starts on.
            MediaSession.MediaItemsWithStartPosition(
                playbackItems(queue.entries, controller.packageName), queue.index,
                carStartPosition(startPositionMs,
                    queue.entries[queue.index].durationMs))
        }
    }

    override fun onPlaybackResumption(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        isForPlayback: Boolean,
    ) = later {
        val catalog = catalog()
        val preferences = context.getSharedPreferences("car_playback", Context.MODE_PRIVATE)
        // A missing last_uri becomes an empty string; if no queue matches it, all songs are queued
        // from the first, and an empty library fails with an error.
        val queue = catalog.queue(preferences.getString("last_uri", null).orEmpty())
            ?: catalog.songs.takeIf { it.isNotEmpty() }?.let { CarMusicQueue(it, 0) }
            ?: error("スマホで音楽をライブラリーへ追加してください。")
        val current = queue.entries[queue.index]
        // When not for playback, only the current song is returned, at index 0.
        val entries = if (isForPlayback) queue.entries else listOf(current)
        MediaSession.MediaItemsWithStartPosition(
            playbackItems(entries, controller.packageName),
            if (isForPlayback) queue.index else 0,
            LibraryExtras.position(current.uri, current.durationMs))
    }

}
