/*
 * Fetches save-range storyboard metadata by running youtubedl-android in JSON-dump mode, then
 * downloads storyboard sheet images and cuts single tiles out of them as bitmaps. The caches and
 * mutexes sit in the companion object, so every instance shares them. Storyboards are cached per
 * video url for five minutes, and sheet bytes go into an LRU cache bounded at 8 MiB. One mutex
 * serializes extractions and another serializes sheet downloads, while synchronized blocks guard
 * each LruCache access. invalidate drops a video's storyboard together with its cached sheets.
 */
package io.github.lordezo.pandora

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.util.LruCache
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class NetworkRangePreviewLoader(
    context: Context,
) : RangePreviewLoader {
    private val app = context.applicationContext

    override suspend fun storyboard(video: Video): SaveRangeStoryboard? {
        // Holding metadataLock for the whole lookup lets only one extraction run at a time for any
        // video, and a waiting caller for the same url then finds the first caller's cached
        // result.
        return metadataLock.withLock {
            val cached = synchronized(metadata) { metadata[video.url] }
            // An entry is fresh for 300 000 ms of elapsedRealtime; one stored at 1 000 000 is
            // reused until 1 300 000 and re-extracted after that.
            val fresh = cached?.takeIf { SystemClock.elapsedRealtime() - it.first < 5L * 60L * 1000L }
            if (fresh != null) return fresh.second
            // A unique id lets the finally block destroy exactly this extraction process.
            val processId = "range-preview-${UUID.randomUUID()}"
            val storyboard = try {
                // The 35 s limit covers init, install and extraction together; on expiry
                // runInterruptible interrupts the worker thread, which the install callback and
                // the blocking calls observe.
                withTimeout(35L * 1000L) {
                    runInterruptible(Dispatchers.IO) {
                        YoutubeDL.init(app)
                        // Abort the install as soon as the worker thread is interrupted.
                        BundledExtractor.install(app) {
                            if (Thread.currentThread().isInterrupted) throw InterruptedException()
                        }
                        val request = YoutubeDLRequest(video.url).apply {
                            addOption("--dump-single-json")
                            addOption("--skip-download")
                            addOption("--no-playlist")
                            addOption("--ignore-no-formats-error")
                            addOption("--no-warnings")
                            addOption("--no-progress")
                            addOption("--socket-timeout", "10")
                            addOption("--retries", "1")
                            addOption("--extractor-retries", "1")
                        }
                        val dump = YoutubeDL.execute(request, processId).out
                        // Output longer than 8 388 608 characters throws IllegalStateException
                        // before any JSON parsing.
                        check(dump.length <= 8_388_608)
                        parseSaveRangeStoryboard(JSONObject(dump))
                    }
                }
            } finally {
                // NonCancellable lets the process cleanup run even after a timeout or
                // cancellation.
                withContext(NonCancellable + Dispatchers.IO) {
                    YoutubeDL.destroyProcessById(processId)
                }
            }
            // A caller cancelled after extraction finished gets a CancellationException here
            // instead of a cached result.
            currentCoroutineContext().ensureActive()
            // A null storyboard is not cached, so the next call tries extraction again.
            if (storyboard != null) {
                synchronized(metadata) { metadata.put(video.url, SystemClock.elapsedRealtime() to storyboard) }
            }
            storyboard
        }
    }

    override fun invalidate(video: Video) {
        // Only sheets of a cached storyboard are evicted; if the video had no entry, nothing else
        // is removed.
        synchronized(metadata) { metadata.remove(video.url) }?.second?.sheets?.forEach { sheet ->
            synchronized(images) { images.remove(sheet.url) }
        }
    }

    override suspend fun frame(tile: StoryboardTile): Bitmap {
        // Serializing downloads means a sheet requested for several tiles at once is fetched once;
        // later callers find it in the cache.
        val data = imageLock.withLock {
            synchronized(images) { images[tile.url] }
                ?: runInterruptible(Dispatchers.IO) { fetchSheet(tile.url) }.also {
                    synchronized(images) { images.put(tile.url, it) }
                }
        }
        // Only compressed sheet bytes are cached, so each call decodes the whole sheet again,
        // outside the lock.
        return runInterruptible(Dispatchers.IO) { decodeStoryboardTile(data, tile) }
    }

    companion object {
        private val metadataLock = Mutex()
        private val imageLock = Mutex()
        private val metadata = LruCache<String, Pair<Long, SaveRangeStoryboard>>(16)
        private val images = object : LruCache<String, ByteArray>(8 * 1024 * 1024) {
            override fun sizeOf(key: String, value: ByteArray): Int = value.size
        }
    }
}

/** Downloads one storyboard sheet image over http(s); anything but a 200 answer throws. */
private fun fetchSheet(url: String): ByteArray {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        // The scheme is checked before responseCode sends the request; any other scheme throws
        // IllegalArgumentException.
        require(connection.url.protocol in listOf("http", "https"))
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        check(connection.responseCode == HttpURLConnection.HTTP_OK) { "サムネイルを取得できません (${connection.responseCode})" }
        // A sheet larger than 4 MiB is refused rather than cached.
        val data = connection.inputStream.use { it.readNBytes(4 * 1024 * 1024 + 1) }
        // Reading one byte past the limit makes an oversized body detectable by its length alone.
        check(data.size <= 4 * 1024 * 1024)
        return data
    } finally {
        connection.disconnect()
    }
}

/** Cuts one tile out of a decoded sheet, clamped to the sheet's bounds. */
private fun decodeStoryboardTile(data: ByteArray, tile: StoryboardTile): Bitmap {
    val sheet = checkNotNull(BitmapFactory.decodeByteArray(data, 0, data.size)) { "サムネイルを読み込めません" }
    // Clamping keeps the tile origin inside the sheet; on a 160-px-wide sheet, left 200 becomes
    // 159.
    val left = tile.left.coerceIn(0, sheet.width - 1)
    val top = tile.top.coerceIn(0, sheet.height - 1)
    // Width and height are trimmed to what remains, e.g. width 80 at left 120 on a 160-px sheet
    // becomes 40, and never fall below 1.
    return Bitmap.createBitmap(sheet, left, top, tile.width.coerceIn(1, sheet.width - left), tile.height.coerceIn(1, sheet.height - top))
}
