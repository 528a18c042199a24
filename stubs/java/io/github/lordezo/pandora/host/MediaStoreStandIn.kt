// Stand-in for the device's media store (the `media` authority's MediaProvider), for the Robolectric
// host: only the Downloads collection that the app uses (insert, update, query, delete, getType,
// openFile, change notifications), rows in SQLite and bytes in files. Tests register it with
// MediaStoreStandIn.register().
package io.github.lordezo.pandora.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File

class MediaStoreStandIn : ContentProvider() {
    private lateinit var rows: SQLiteOpenHelper
    private val files by lazy { File(context!!.filesDir, "media-store").apply { mkdirs() } }

    override fun onCreate(): Boolean {
        rows = object : SQLiteOpenHelper(context, "media-store.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) = db.execSQL(
                "CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT, " +
                    "relative_path TEXT, is_pending INTEGER NOT NULL DEFAULT 0, _size INTEGER NOT NULL DEFAULT 0, " +
                    "date_added INTEGER, date_modified INTEGER, duration INTEGER)")
            override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {}
        }
        return true
    }

    // content://media/<volume>/downloads[/<id>]: the item's id narrows the caller's selection.
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        require(uri.pathSegments.getOrNull(1) == "downloads") { "not served by the stand-in: $uri" }
        val id = uri.pathSegments.getOrNull(2) ?: return selection to args
        return (listOfNotNull("_id=?", selection?.let { "($it)" }).joinToString(" AND ")) to arrayOf(id, *args.orEmpty())
    }

    private fun file(id: Long) = File(files, id.toString())
    private fun now() = System.currentTimeMillis() / 1000

    // The real provider notifies both the volume's and the "external" collection.
    private fun changed(uri: Uri) = listOf(uri.pathSegments[0], MediaStore.VOLUME_EXTERNAL).distinct().forEach { volume ->
        context!!.contentResolver.notifyChange(uri.buildUpon().path(null).appendEncodedPath(
            (listOf(volume) + uri.pathSegments.drop(1)).joinToString("/")).build(), null)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        where(uri, null, null)
        val row = ContentValues(values ?: ContentValues()).apply { put("date_added", now()); put("date_modified", now()) }
        val item = ContentUris.withAppendedId(uri, rows.writableDatabase.insertOrThrow("downloads", null, row))
        file(ContentUris.parseId(item)).writeBytes(ByteArray(0))
        changed(item)
        return item
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        where(uri, selection, args).let { (w, a) -> rows.readableDatabase.query("downloads", projection, w, a, null, null, sort) }

    // A write to a row (such as IS_PENDING=0 after the copy) re-reads its file's size and time.
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val (w, a) = where(uri, selection, args)
        val ids = ids(w, a)
        ids.forEach { id ->
            val row = ContentValues(values ?: ContentValues()).apply { put("_size", file(id).length()); put("date_modified", now()) }
            rows.writableDatabase.update("downloads", row, "_id=?", arrayOf(id.toString()))
            changed(ContentUris.withAppendedId(collection(uri), id))
        }
        return ids.size
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val (w, a) = where(uri, selection, args)
        val ids = ids(w, a)
        ids.forEach { id ->
            rows.writableDatabase.delete("downloads", "_id=?", arrayOf(id.toString()))
            file(id).delete()
            changed(ContentUris.withAppendedId(collection(uri), id))
        }
        return ids.size
    }

    override fun getType(uri: Uri): String? =
        query(uri, arrayOf("mime_type"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = ContentUris.parseId(uri)
        check(ids("_id=?", arrayOf(id.toString())).isNotEmpty()) { "no such item: $uri" }
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode))
    }

    private fun ids(where: String?, args: Array<String>?) =
        rows.readableDatabase.query("downloads", arrayOf("_id"), where, args, null, null, null)
            .use { c -> buildList { while (c.moveToNext()) add(c.getLong(0)) } }

    private fun collection(uri: Uri) = uri.buildUpon().path(null).appendEncodedPath(uri.pathSegments.take(2).joinToString("/")).build()

    companion object {
        fun register(): MediaStoreStandIn = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
    }
}
