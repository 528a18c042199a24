/*
 * Serves scaled JPEG cover art to other apps through content URIs whose single path segment
 * carries the request as Base64-encoded JSON. carArtworkUri builds that payload and grants read
 * access to the URI; openFile decodes it, loads the artwork on first request, shrinks it to at
 * most 256 pixels on its longer side and caches it under a hash of the URI. Later reads of the
 * same URI reuse the cached file, and old files are pruned by modification time.
 */
package io.github.lordezo.pandora

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest
import java.util.Base64
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class CarArtworkProvider : ContentProvider() {
    override fun onCreate() = true

    @Suppress("SameReturnValue")
    override fun getType(uri: Uri) = "image/jpeg"

    /**
     * Every query returns one row in which only the display name is filled; the size and any other
     * requested column are null.
     */
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ) = (projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).let { columns ->
        MatrixCursor(columns).apply {
            addRow(columns.map { column ->
                if (column == OpenableColumns.DISPLAY_NAME) "artwork.jpg" else null
            })
        }
    }

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val segments = uri.pathSegments
        // Only read access to /cover/<payload> is served, with the payload capped at 8192
        // characters.
        if (
            mode != "r" || segments.size != 2 || segments[0] != "cover" ||
            segments[1].length > 8192
        ) throw FileNotFoundException()
        // Malformed Base64 or JSON is reported as a missing file, not as a crash.
        val request = runCatching {
            JSONObject(Base64.getUrlDecoder().decode(segments[1]).toString(Charsets.UTF_8))
        }.getOrNull() ?: throw FileNotFoundException()
        val source = request.optString("source")
        if (!source.startsWith("content://") || source.length > 4096) throw FileNotFoundException()

        val c = context ?: throw FileNotFoundException()
        // The cache name is the 64-character SHA-256 hex of the whole URI, so any change in the
        // payload, such as a new revision, gives a new file.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(uri.toString().toByteArray())
            .joinToString("") { "%02x".format(it) }
        val dir = File(c.cacheDir, "car-artwork").apply { mkdirs() }
        val cached = File(dir, "$digest.jpg")
        // The companion lock serializes cache work across all provider instances, so two requests
        // for one cover never write the same file at once.
        synchronized(lock) {
            if (!cached.isFile) {
                val entry = LibraryEntry(source, "", "audio/mpeg", album = request.optString("album"))
                // The binder thread blocks here until the artwork has loaded on the IO dispatcher.
                val artwork = runBlocking(Dispatchers.IO) {
                    LibraryRepository.artwork(
                        c, entry, request.optString("override").ifBlank { null },
                    )
                } ?: throw FileNotFoundException()
                // For example, 1000x500 gives a divisor of 3.90625 and a 256x128 result, while
                // 200x100 gives 0.78, which is raised to 1 and keeps the size.
                val divisor = max(artwork.width, artwork.height) / 256f
                val small = divisor.coerceAtLeast(1f).let { scale ->
                    Bitmap.createScaledBitmap(
                        artwork,
                        (artwork.width / scale).toInt().coerceAtLeast(1),
                        (artwork.height / scale).toInt().coerceAtLeast(1),
                        true,
                    )
                }
                try {
                    cached.outputStream().use { output ->
                        if (!small.compress(Bitmap.CompressFormat.JPEG, 80, output)) {
                            throw FileNotFoundException()
                        }
                    }
                } catch (e: Exception) {
                    // The partial file is removed so that a later request does not take it for a
                    // finished cover.
                    cached.delete(); throw e
                } finally {
                    // The scaled bitmap may be the same object as artwork, so it is recycled only
                    // when it differs.
                    if (small !== artwork) small.recycle()
                    artwork.recycle()
                }
                // Keep only the most recently used covers besides this one.
                dir.listFiles().orEmpty()
                    .filter { it != cached && it.name.endsWith(".jpg") }
                    .sortedByDescending { it.lastModified() }
                    .drop(127)
                    .forEach { it.delete() }
            }
            // Touching the file on every read, cache hits included, keeps the pruning order based
            // on recent use.
            cached.setLastModified(System.currentTimeMillis())
            return ParcelFileDescriptor.open(cached, ParcelFileDescriptor.MODE_READ_ONLY)
        }
    }

    companion object { private val lock = Any() }

    /**
     * The provider is read-only, and every write operation is rejected.
     */
    override fun insert(uri: Uri, values: ContentValues?): Nothing? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException()
}

/**
 * The payload names the artwork file as its revision, so replacing that file changes the URI and
 * forces a fresh cache entry. The padding is dropped, and openFile's URL decoder accepts input
 * without it.
 */
fun carArtworkUri(
    context: Context, entry: LibraryEntry, album: String?, caller: String,
): Uri = (album?.let { LibraryArtwork.file(albumArtworkKey(it)) }
    ?: LibraryArtwork.file(entry)
).let { artwork ->
    val payload = JSONObject().apply {
        put("source", entry.uri)
        put("album", entry.album)
        put("revision", artwork?.name.orEmpty())
        // The override is written only when an album is given; openFile treats a blank override as
        // none.
        if (album != null) put("override", album)
    }.toString().toByteArray().let {
        Base64.getUrlEncoder().withoutPadding().encodeToString(it)
    }
    Uri.Builder()
        .scheme("content")
        .authority("${context.packageName}.car-artwork")
        .appendPath("cover")
        .appendPath(payload)
        .build()
        .also { uri ->
            val packages = buildSet {
                add(caller)
                if (carReleaseInstalled(context, CAR_AUTO_PACKAGE)) {
                    add(CAR_AUTO_PACKAGE)
                }
            }
            // The app's own package needs no grant, and a grant that fails is skipped so the URI
            // is still returned.
            packages.filter { it != context.packageName }
                .forEach { runCatching { context.grantUriPermission(it, uri, FLAG_GRANT_READ_URI_PERMISSION) } }
        }
}
