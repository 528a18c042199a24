/*
 * Imports picked files into the library section named by pickerSection and reports the outcome
 * through Compose state; importing stays true only while the call runs.
 */
package io.github.lordezo.pandora

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun filePickerImport(
    context: Context,
    uris: List<Uri>,
    importing: MutableState<Boolean>,
    importedCount: MutableIntState,
    importNotice: MutableState<String>,
    error: MutableState<String>,
    pickerSection: MutableState<String>,
    refresh: MutableIntState,
) {
    importing.value = true
    importedCount.intValue = 0
    importNotice.value = ""
    error.value = ""
    try {
        // An unknown section name makes valueOf throw, which lands in the generic catch below.
        val section = LibrarySection.valueOf(pickerSection.value)
        val count = LibraryRepository.addFiles(context, uris, section)
        // A non-zero count becomes a message saying that many files could not be added.
        error.value = if (count > 0) {
            "${count}件を追加できませんでした。端末に保存した動画・音楽を選んでください。"
        } else {
            ""
        }
        refresh.intValue++
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing an error.
        throw e
    } catch (e: Exception) {
        error.value = "曲・動画を取り込めませんでした。保存先のアクセス権を確認してください。"
    } finally {
        importing.value = false
    }
}
