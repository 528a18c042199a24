/*
 * Builds a source key for a video, preferring "youtube:" plus the extracted id and otherwise its
 * media identity. Saved downloads count as matching only when key, format and range identity all
 * agree, and the badge composable watches both saved downloads and app preferences to show that
 * state.
 */
package io.github.lordezo.pandora

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

fun savedSource(video: Video) = youtubeVideoId(video.url)?.let { "youtube:$it" } ?: mediaIdentity(video.url)

fun legacySavedSource(name: String): String? {
    // "Title [abcdefghijk] (2).mp4" captures id abcdefghijk, with no youtube_ prefix in group 1.
    val match = Regex("\\[(youtube_)?([A-Za-z0-9_-]{11})\\](?: \\(\\d+\\))?\\.(?:mp4|mp3)$", RegexOption.IGNORE_CASE).find(name) ?: return null
    val id = match.groupValues[2]
    // A youtube_ prefix always accepts the id; without it, ids matching the digit pattern return
    // null.
    return if (match.groupValues[1].isNotEmpty() || !Regex("(?:(?:sm|nm|so)?[0-9]+)", RegexOption.IGNORE_CASE).matches(id)) "youtube:$id" else null
}

fun List<SavedDownload>.containsDownload(video: Video, format: String, range: String = "") =
    any { it.source == savedSource(video) && it.format == format && it.range == range }

@Composable fun SavedDownloadBadge(video: Video) {
    val saved by SavedDownloads.state.collectAsStateWithLifecycle(); val app by Store.state.collectAsStateWithLifecycle(); val preferences = app.preferences
    if (saved.containsDownload(video, preferences.format, preferences.saveRange.identity())) Text("保存済み（${preferences.format}${if (preferences.saveRange.enabled) "・同じ範囲" else ""}）· 再DLする場合のみ選択", fontSize = 12.sp)
}
