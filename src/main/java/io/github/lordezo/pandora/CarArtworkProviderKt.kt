@file:JvmName("CarArtworkProviderKt")

package io.github.lordezo.pandora

import android.content.Context
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.net.Uri
import java.util.Base64
import org.json.JSONObject

fun carArtworkUri(
    context: Context, entry: LibraryEntry, album: String?, caller: String,
): Uri = (album?.let { LibraryArtwork.file(albumArtworkKey(it)) }
    ?: LibraryArtwork.file(entry)
).let { artwork ->
    val payload = JSONObject().apply {
        put("source", entry.uri)
        put("album", entry.album)
        // Revision is the artwork file's name. A new artwork changes the URI and with it the
        // provider's cache file.
        put("revision", artwork?.name.orEmpty())
        if (album != null) put("override", album)
    }.toString().toByteArray().let {
        // URL-safe, unpadded Base64 keeps the payload a single path segment, and the provider's
        // URL decoder accepts it.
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
                if (carReleaseInstalled(context, "com.google.android.projection.gearhead")) {
                    add("com.google.android.projection.gearhead")
                }
            }
            // A grant failing for one package does not stop the others. The app's own package is
            // skipped.
            packages.filter { it != context.packageName }
                .forEach { runCatching { context.grantUriPermission(it, uri, FLAG_GRANT_READ_URI_PERMISSION) } }
        }
}
