// Stand-in for the system's download service, for the Robolectric host: Robolectric's DownloadManager
// records requests but moves no bytes, numbers them from 0 and answers only some of a cursor's
// reads. Here each enqueued request gets an id from 1 up and is transferred on a thread of its own
// (its URL through the network's stand-ins, its bytes to its destination file); query() reports the
// id, status, reason, sizes and local URI as DownloadManager's cursor does (a failed HTTP answer
// gives STATUS_FAILED with the HTTP code as its reason), and remove() drops a download and its
// file. Tests enable it with @Config(shadows = [DownloadManagerHost::class]).
package io.github.lordezo.pandora.host

import android.app.DownloadManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager

@Implements(DownloadManager::class)
class DownloadManagerHost : ShadowDownloadManager() {
    @Implementation
    override fun enqueue(request: DownloadManager.Request): Long {
        val id = ids.incrementAndGet()
        requests[id] = request
        val shadow = shadowOf(request)
        shadow.status = DownloadManager.STATUS_PENDING
        thread(isDaemon = true) {
            val connection = URL(shadow.uri.toString()).openConnection() as HttpURLConnection
            runCatching {
                shadow.status = DownloadManager.STATUS_RUNNING
                val code = connection.responseCode
                if (code != HttpURLConnection.HTTP_OK) return@runCatching fail(id, code)
                shadow.totalSize = connection.contentLengthLong
                val target = File(requireNotNull(shadow.destination.path)).apply { parentFile?.mkdirs() }
                connection.inputStream.use { input -> target.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        shadow.bytesSoFar += read
                    }
                } }
                shadow.status = DownloadManager.STATUS_SUCCESSFUL
            }.onFailure { fail(id, DownloadManager.ERROR_UNKNOWN) }
            connection.disconnect()
        }
        return id
    }

    private fun fail(id: Long, reason: Int) {
        reasons[id] = reason
        requests[id]?.let { shadowOf(it).status = DownloadManager.STATUS_FAILED }
    }

    @Implementation
    override fun remove(vararg ids: Long): Int = ids.count { id ->
        requests.remove(id)?.let { shadowOf(it).destination?.path?.let(::File)?.delete() } != null
    }

    override fun getRequest(id: Long): DownloadManager.Request? = requests[id]

    override fun getRequestCount() = requests.size

    @Implementation
    override fun query(query: DownloadManager.Query): Cursor {
        val columns = arrayOf(DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_LOCAL_URI)
        return MatrixCursor(columns).apply {
            for (id in shadowOf(query).ids ?: LongArray(0)) {
                val request = shadowOf(requests[id] ?: continue)
                val size = request.totalSize.takeIf { it > 0 } ?: -1
                val reason = if (request.status == DownloadManager.STATUS_FAILED) reasons[id] ?: DownloadManager.ERROR_UNKNOWN else 0
                addRow(arrayOf<Any?>(id, request.status, reason, request.bytesSoFar, size, request.destination?.let(Uri::toString)))
            }
        }
    }

    private companion object {
        val ids = AtomicLong()
        val requests = ConcurrentHashMap<Long, DownloadManager.Request>()
        val reasons = ConcurrentHashMap<Long, Int>()
    }
}
