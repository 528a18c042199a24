/*
 * Records, per content URI, that a saved audio file was auto-dubbed, tied to a revision string
 * built from its size and modification time, so a match only holds while the file is unchanged.
 * recordAutoDubbed stores JSON in private shared preferences and bumps a counter flow so observers
 * can re-check; matches parses the stored JSON through savedAutoDubbedMatches.
 */
package io.github.lordezo.pandora

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

object SavedAudioMetadata {
    /**
     * Incremented only by recordAutoDubbed; remove leaves it unchanged.
     */
    private val changed = MutableStateFlow(0L); val changes: StateFlow<Long> = changed.asStateFlow()
    private fun preferences(context: Context) = context.getSharedPreferences("saved_audio_metadata", Context.MODE_PRIVATE)
    fun recordAutoDubbed(context: Context, uri: String) {
        val revision = checkNotNull(revision(context, uri)) { "保存ファイルの更新情報を取得できませんでした。" }
        val saved = JSONObject().put("revision", revision).put("autoDubbed", true).toString()
        // commit is synchronous; if it returns false, check throws before the counter is bumped.
        check(preferences(context).edit().putString(uri, saved).commit()) { "音声の判定結果を記録できませんでした。" }
        changed.update { it + 1 }
    }
    fun matches(context: Context, uri: String, revision: String?) = savedAutoDubbedMatches(preferences(context).getString(uri, null), revision)
    fun revision(context: Context, uri: String): String? = runCatching {
        context.contentResolver.query(Uri.parse(uri), arrayOf("_size", "date_modified"), null, null, null)?.use {
            // Size 2048 with date 1700 gives "2048:1700"; zero size, null columns or no row give
            // null, and query exceptions become null through runCatching.
            if (it.moveToFirst() && !it.isNull(0) && !it.isNull(1) && it.getLong(0) > 0) "${it.getLong(0)}:${it.getLong(1)}" else null
        }
    }.getOrNull()
    fun remove(context: Context, uri: String) = preferences(context).edit().remove(uri).apply()
}

/**
 * A blank revision, missing JSON or unparsable JSON all yield false.
 */
fun savedAutoDubbedMatches(json: String?, revision: String?) = !revision.isNullOrBlank() && json != null && runCatching {
    val value = JSONObject(json)
    value.optString("revision") == revision && value.optBoolean("autoDubbed")
}.getOrDefault(false)
