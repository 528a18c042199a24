// Stand-in for the system's consent to deleting media that the app doesn't own, for the Robolectric
// host: the media store (MediaStoreStandIn, which this provider serves through) refuses to delete
// such an item with a SecurityException, answers MediaStore.createDeleteRequest with a
// PendingIntent for the system's confirmation screen, and the user's answer there (answer())
// deletes the items or keeps them. foreign() marks an item saved by another app or an earlier
// install. Tests register it with MediaConsentStandIn.register() in place of MediaStoreStandIn.
package io.github.lordezo.pandora.host

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import org.robolectric.Robolectric

class MediaConsentStandIn : ContentProvider() {
    private val store = MediaStoreStandIn()
    private val foreign = mutableSetOf<Long>()
    // Requests shown to the user and not yet answered, oldest first.
    private val requests = ArrayDeque<List<Uri>>()

    override fun onCreate(): Boolean { store.attachInfo(context, null); return true }
    override fun insert(uri: Uri, values: ContentValues?) = store.insert(uri, values)
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        store.query(uri, projection, selection, args, sort)
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = store.update(uri, values, selection, args)
    override fun getType(uri: Uri) = store.getType(uri)
    override fun openFile(uri: Uri, mode: String) = store.openFile(uri, mode)

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        if (uri.lastPathSegment?.toLongOrNull() in foreign) throw SecurityException("$uri is not owned by the app")
        return store.delete(uri, selection, args)
    }

    // MediaStore.createDeleteRequest calls "create_delete_request" with the items in "clip_data"
    // and takes the PendingIntent from "result".
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        check(method == "create_delete_request") { "not served by the stand-in: $method" }
        val clip = extras!!.getParcelable("clip_data", ClipData::class.java)!!
        val uris = List(clip.itemCount) { clip.getItemAt(it).uri }
        requests.addLast(uris)
        val screen = Intent(CONSENT).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        return Bundle().apply { putParcelable("result", PendingIntent.getActivity(context, requests.size, screen, PendingIntent.FLAG_IMMUTABLE)) }
    }

    fun foreign(uri: Uri) { foreign += ContentUris.parseId(uri) }

    /** The user answers the oldest open request; approving deletes its items, as the system does before RESULT_OK. */
    fun answer(approved: Boolean) {
        val uris = requests.removeFirst()
        if (approved) uris.forEach { foreign -= ContentUris.parseId(it); store.delete(it, null, null) }
    }

    companion object {
        const val CONSENT = "io.github.lordezo.pandora.host.DELETE_CONSENT"
        fun register(): MediaConsentStandIn = Robolectric.setupContentProvider(MediaConsentStandIn::class.java, MediaStore.AUTHORITY)
    }
}
