/*
 * Deletes a library entry's content URI on the IO dispatcher, through the Storage Access Framework
 * for document URIs and through MediaStore otherwise. A refused delete becomes a consent result
 * when possible. A successful delete runs finish, which drops the import record, tells playback on
 * the main thread to remove the item and clears per-entry extras. removeImport runs only that
 * cleanup, and only for imported entries.
 */
package io.github.lordezo.pandora

import android.app.RecoverableSecurityException
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal object LibraryDeletion {
    /**
     * NonCancellable keeps a delete that has started, and its cleanup, from stopping halfway if
     * the caller's scope is cancelled.
     */
    suspend fun delete(context: Context, entry: LibraryEntry, allowConsent: Boolean = true): LibraryDeleteResult = withContext(Dispatchers.IO + NonCancellable) {
        val uri = Uri.parse(entry.uri)
        require(uri.scheme == ContentResolver.SCHEME_CONTENT)
        val resolver = context.contentResolver
        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                // A null cursor or an empty row gives flags 0, so the delete-support check below
                // fails.
                val flags = resolver.query(uri, arrayOf(DocumentsContract.Document.COLUMN_FLAGS), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getInt(0) else 0 } ?: 0
                check(flags and DocumentsContract.Document.FLAG_SUPPORTS_DELETE != 0) { "この保存先は削除に対応していません。" }
                check(DocumentsContract.deleteDocument(resolver, uri)) { "ファイルを削除できませんでした。" }
            } else {
                require(uri.authority == MediaStore.AUTHORITY)
                check(resolver.delete(uri, null, null) == 1) { "ファイルが見つからないか、削除できませんでした。" }
            }
        } catch (e: SecurityException) {
            // The provider refused the delete; ask the user for consent when allowed.
            if (!allowConsent) throw e
            // On Android 11 and later, MediaStore URIs get a delete request whose approval
            // performs the delete itself, so retry is false; a recoverable exception needs the
            // call repeated after consent.
            return@withContext if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && uri.authority == MediaStore.AUTHORITY) {
                LibraryDeleteResult.Consent(MediaStore.createDeleteRequest(resolver, listOf(uri)).intentSender, false)
            } else if (e is RecoverableSecurityException) {
                LibraryDeleteResult.Consent(e.userAction.actionIntent.intentSender, true)
            } else {
                throw e
            }
        }
        finish(context, entry)
        LibraryDeleteResult.Deleted
    }

    suspend fun finish(context: Context, entry: LibraryEntry) = withContext(Dispatchers.IO + NonCancellable) {
        LibraryRepository.forgetImport(context, entry.uri)
        withContext(Dispatchers.Main) { PlaybackRuntime.removeLibraryItem?.invoke(entry.uri) }
        runCatching { LibraryExtras.forget(entry.uri) }.onFailure { AppLog.error("ライブラリー設定の整理", it) }
    }

    suspend fun removeImport(context: Context, entry: LibraryEntry) {
        require(entry.imported)
        finish(context, entry)
    }
}
