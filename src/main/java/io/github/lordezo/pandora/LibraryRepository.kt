/*
 * Builds the media library from the app's own downloads in MediaStore plus user-imported documents
 * kept as a JSON array in private shared preferences, and loads artwork for entries. load scans
 * the two download folders, borrows titles and durations from Store's shared videos, enriches each
 * row through LibraryMetadata, then appends the enriched imports and removes duplicates via
 * libraryEntries. addFiles and addAudioFolder take persistable URI grants, skip documents whose
 * provider-and-id identity is already imported, and merge new entries under importLock after
 * re-reading preferences so entries saved meanwhile are kept. Every import write bumps revision.
 */
package io.github.lordezo.pandora

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.core.net.toUri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

object LibraryRepository {
    /**
     * writeImports increments this after each save of the import list, so collectors see a new
     * value whenever imports change.
     */
    val revision = MutableStateFlow(0L)
    /**
     * Guards the read-merge-write of the "items" preference so two writers in this process cannot
     * drop each other's entries.
     */
    private val importLock = Any()
    private fun preferences(context: Context) = context.getSharedPreferences("library", Context.MODE_PRIVATE)

    suspend fun load(context: Context): List<LibraryEntry> = withContext(Dispatchers.IO) {
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val projection = arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.MIME_TYPE, MediaStore.Downloads.DATE_ADDED, MediaStore.Downloads.DURATION, MediaStore.Downloads.SIZE, MediaStore.Downloads.DATE_MODIFIED)
        val entries = mutableListOf<LibraryEntry>()
        // Built once per scan so each row can take the title and duration Store recorded for the
        // same saved URI.
        val sharedByUri = Store.state.value.videos.associateBy { it.savedUri }
        // Only finished rows whose relative path is one of the two save folders are returned; the
        // projection order fixes the cursor indexes 0 to 6 used below.
        context.contentResolver.query(collection, projection, "${MediaStore.Downloads.RELATIVE_PATH} IN (?,?) AND ${MediaStore.Downloads.IS_PENDING}=0", arrayOf(saveRelativePath("MP4"), saveRelativePath("MP3")), null)?.use { cursor ->
            while (cursor.moveToNext()) {
                // Checked per row so cancelling the caller stops a long scan early.
                currentCoroutineContext().ensureActive()
                val uri = ContentUris.withAppendedId(collection, cursor.getLong(0)).toString()
                val name = cursor.getString(1).orEmpty()
                // Rows whose type libraryMime rejects are skipped entirely.
                val mime = libraryMime(cursor.getString(2), name) ?: continue
                val shared = sharedByUri[uri]
                val title = shared?.title ?: name.substringBeforeLast('.')
                // MediaStore's millisecond duration wins when positive; otherwise the shared
                // duration in seconds is scaled, e.g. 12.5 becomes 12500, and with neither source
                // it is 0.
                val duration = cursor.getLong(4).takeIf { it > 0 } ?: ((shared?.duration ?: 0.0) * 1000).toLong()
                val entry = LibraryEntry(uri, title, mime, duration, cursor.getLong(3))
                // The signature joins size and modification time, e.g. 2048 bytes and 1700 give
                // "2048:1700", so it changes whenever either column changes.
                entries += LibraryMetadata.enrich(
                    context,
                    entry,
                    targetSignature = "${cursor.getLong(5)}:${cursor.getLong(6)}"
                )
            }
        }
        // Imports are enriched without a signature, unlike the downloads above.
        val importedBeforeScan = readImports(context)
        val importedEntries = mutableListOf<LibraryEntry>()
        for (importedEntry in importedBeforeScan) {
            currentCoroutineContext().ensureActive()
            importedEntries += LibraryMetadata.enrich(context, importedEntry)
        }
        // Downloads come first, so when an import has the same URI the download entry is kept.
        libraryEntries(entries, importedEntries)
    }

    /**
     * A missing key parses as an empty array, and any failure reading the array as a whole yields
     * an empty list.
     */
    private fun readImports(context: Context): List<LibraryEntry> = runCatching {
        val array = JSONArray(preferences(context).getString("items", "[]"))
        List(array.length()) { index ->
            val item = array.getJSONObject(index)
            // Each item is parsed separately: missing uri, title or mime drops only that item,
            // while duration and added default to 0 through optLong.
            runCatching {
                LibraryEntry(
                    uri = item.getString("uri"),
                    title = item.getString("title"),
                    mime = item.getString("mime"),
                    durationMs = item.optLong("duration"),
                    added = item.optLong("added"),
                    imported = true
                )
            }.getOrNull()
        }.filterNotNull()
    }.getOrDefault(emptyList())

    /**
     * Returns how many URIs failed, not how many were added; repeated URIs in the input are
     * processed once.
     */
    suspend fun addFiles(context: Context, uris: List<Uri>, section: LibrarySection? = null): Int = withContext(Dispatchers.IO) {
        val newEntries = linkedMapOf<String, LibraryEntry>()
        var skipped = 0
        val existingIdentities = readImports(context).mapTo(mutableSetOf()) { importIdentity(it.uri.toUri()) }
        for (uri in uris.distinct()) {
            currentCoroutineContext().ensureActive()
            try {
                // A non-content URI throws here and is counted as skipped by the catch below.
                require(uri.scheme == ContentResolver.SCHEME_CONTENT)
                val resolver = context.contentResolver
                // Already imported documents only get their read grant renewed; they add no entry
                // and do not count as skipped.
                if (importIdentity(uri) in existingIdentities) {
                    resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    continue
                }
                // Falls back to "メディア" when the provider returns no row or a null name.
                val name = resolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null } ?: "メディア"
                val mime = libraryMime(resolver.getType(uri), name) ?: error("非対応のファイル")
                // With a section, a video section requires a video/ type and otherwise audio/ is
                // required; a mismatch throws and counts as skipped.
                section?.let { require(mime.startsWith(if (it == LibrarySection.VIDEO) "video/" else "audio/")) }
                resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Write access is optional, so a failed write grant is ignored while a failed read
                // grant above skips the file.
                runCatching { resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
                // Added is stored in seconds like MediaStore's DATE_ADDED, and the title drops the
                // extension, e.g. "song.mp3" becomes "song".
                newEntries[uri.toString()] = LibraryEntry(uri.toString(), name.substringBeforeLast('.'), mime, added = System.currentTimeMillis() / 1000, imported = true)
                // Recording the identity makes a second URI for the same document in this batch
                // count as already imported.
                existingIdentities += importIdentity(uri)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                skipped++
                AppLog.info("ライブラリー", "ファイルを追加できません: ${exception.javaClass.simpleName}")
            }
        }
        // Imports are re-read under the lock so entries saved during the loop survive; new entries
        // overwrite any with the same URI string, and the list is written even when nothing was
        // added.
        synchronized(importLock) {
            val updatedEntries = readImports(context).associateBy(LibraryEntry::uri).toMutableMap()
            updatedEntries += newEntries
            writeImports(context, updatedEntries.values.toList())
        }
        skipped
    }

    /** Identifies a document by provider and document id, falling back to the full URI string. */
    private fun importIdentity(uri: Uri): String = runCatching {
        "${uri.authority}:${DocumentsContract.getDocumentId(uri)}"
    }.getOrDefault(uri.toString())

    /**
     * Walks a picked folder tree through scanAudioFolder, supplying callbacks that list a
     * document's children, record a file and report progress on the main thread.
     */
    suspend fun addAudioFolder(
        context: Context,
        tree: Uri,
        onProgress: (Int) -> Unit = {}
    ): AudioFolderResult = withContext(Dispatchers.IO) {
        // Anything other than a content tree URI fails with IllegalArgumentException before any
        // grant is taken.
        require(tree.scheme == ContentResolver.SCHEME_CONTENT && DocumentsContract.isTreeUri(tree)) { "フォルダーを選択してください。" }
        val resolver = context.contentResolver
        resolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        runCatching {
            resolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }
        // The add callback mutates this set, so duplicates within the folder are rejected as well
        // as ones already imported.
        val existingIdentities = readImports(context)
            .mapTo(mutableSetOf()) { importIdentity(it.uri.toUri()) }
        val newEntries = mutableListOf<LibraryEntry>()
        // All entries from one scan share a single added timestamp in seconds.
        val now = System.currentTimeMillis() / 1000
        val rootDocument = DocumentsContract.getTreeDocumentId(tree)
        val result = scanAudioFolder(
            root = rootDocument,
            children = { documentId ->
                val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId)
                resolver.query(
                    children,
                    arrayOf(
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE
                    ),
                    null,
                    null,
                    null
                )?.use { cursor ->
                    val documents = mutableListOf<FolderDocument>()
                    while (cursor.moveToNext()) {
                        currentCoroutineContext().ensureActive()
                        val mime = cursor.getString(2)
                        documents += FolderDocument(
                            id = cursor.getString(0),
                            name = cursor.getString(1).orEmpty(),
                            mime = mime,
                            directory = mime == DocumentsContract.Document.MIME_TYPE_DIR
                        )
                    }
                    // A null cursor means the folder could not be listed, which aborts the scan
                    // with an exception.
                    documents
                } ?: error("フォルダーを読み込めません。")
            },
            add = { file: FolderDocument, mime: String ->
                val uri = DocumentsContract.buildDocumentUriUsingTree(tree, file.id)
                if (!existingIdentities.add(importIdentity(uri))) {
                    // False signals that the document was already known and nothing was added.
                    false
                } else {
                    newEntries += LibraryEntry(
                        uri = uri.toString(), title = file.name.substringBeforeLast('.'),
                        mime = mime, added = now, imported = true)
                    true
                }
            },
            progress = { count -> withContext(Dispatchers.Main) { onProgress(count) } }
        )
        // Checked before saving so a cancelled scan persists nothing.
        currentCoroutineContext().ensureActive()
        if (newEntries.isNotEmpty()) {
            // Identities are rebuilt from a fresh read because imports may have changed during the
            // scan; the commit is synchronous and its failure throws IllegalStateException.
            synchronized(importLock) {
                val entries = readImports(context).toMutableList()
                val known = entries.mapTo(mutableSetOf()) { importIdentity(it.uri.toUri()) }
                entries += newEntries.filter { known.add(importIdentity(it.uri.toUri())) }
                writeImports(context, entries, durable = true)
            }
        }
        result
    }

    /**
     * durable selects a synchronous commit whose result is checked, otherwise an asynchronous
     * apply.
     */
    private fun writeImports(
            context: Context,
            entries: List<LibraryEntry>,
            durable: Boolean = false
    ) {
        val array = JSONArray()
        entries.forEach {
            array.put(JSONObject().put("uri", it.uri).put("title", it.title).put("mime", it.mime).put("duration", it.durationMs).put("added", it.added))
        }
        val editor = preferences(context).edit().putString("items", array.toString())
        if (durable) check(editor.commit()) { "取り込み情報を保存できませんでした。" } else editor.apply()
        revision.update { it + 1 }
    }

    /**
     * Removes by exact URI string; metadata cleanup runs after the lock is released.
     */
    internal fun forgetImport(context: Context, uri: String) {
        synchronized(importLock) {
            val entries = readImports(context).filterNot { it.uri == uri }
            writeImports(context, entries)
        }
        LibraryMetadata.remove(context, uri)
    }

    /**
     * Returns null when every source fails, since each stage swallows its exceptions.
     */
    suspend fun artwork(context: Context, entry: LibraryEntry, album: String? = null): Bitmap? = withContext(Dispatchers.IO) {
        if (!entry.video) {
            // When an album is given but has no saved file, the per-track key is tried next.
            val savedArtwork = album?.let { LibraryArtwork.file(albumArtworkKey(it)) }
                    ?: LibraryArtwork.file(trackArtworkKey(entry.uri))
            // Enrichment runs only when no saved file exists, the entry has no album and the
            // artwork store is non-empty, giving the entry-based lookup below filled-in metadata.
            val artworkEntry = if (savedArtwork == null && entry.album.isBlank() &&
                LibraryArtwork.state.value.isNotEmpty()) {
                LibraryMetadata.enrich(context, entry)
            } else {
                entry
            }
            val artworkFile = savedArtwork ?: LibraryArtwork.file(artworkEntry)
            if (artworkFile != null) {
                runCatching {
                    // A decode failure falls through to the retriever instead of returning null.
                    loadArtworkBitmap(context, artworkFile.toUri(), 768)
                }.getOrNull()?.let { return@withContext it }
            }
        }
        runCatching {
            MediaMetadataRetriever().use { retriever ->
                retriever.setDataSource(context, entry.uri.toUri())
                // Videos use the nearest sync frame at time 0, scaled to 480 by 270.
                if (entry.video) retriever.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 480, 270)
                else retriever.embeddedPicture?.let { bytes ->
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // Decoding bounds only reads the picture's size without allocating pixels.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                    val options = BitmapFactory.Options().apply {
                        inSampleSize = 1
                        // Doubles the sample size until the longest side fits 768, e.g. 3000
                        // pixels gives 1500 at 2 and 750 at 4, so 4 is used.
                        while (maxOf(bounds.outWidth, bounds.outHeight) / inSampleSize > 768) inSampleSize *= 2
                    }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                }
            }
        }.getOrNull()
    }

}

/**
 * The saved downloads, then the imports that aren't already listed. filter is a category
 * (動画, ショート, 音楽) or すべて; search matches a title, artist or album, ignoring case.
 */
fun libraryEntries(
    saved: List<LibraryEntry>,
    imported: List<LibraryEntry>,
    filter: String = "すべて",
    search: String = "",
): List<LibraryEntry> = (saved + imported).distinctBy { it.uri }.filter { entry ->
    (filter == "すべて" || entry.category == filter) &&
        listOf(entry.title, entry.artist, entry.album).any { it.contains(search, ignoreCase = true) }
}
