/*
 * Imports a picked folder's audio through LibraryRepository, updating a live found count and then
 * a summary notice.
 */
package io.github.lordezo.pandora

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun folderPickerImport(
    context: Context,
    uri: Uri,
    importing: MutableState<Boolean>,
    importedCount: MutableIntState,
    importNotice: MutableState<String>,
    error: MutableState<String>,
    refresh: MutableIntState,
) {
    importing.value = true
    importedCount.intValue = 0
    importNotice.value = ""
    error.value = ""
    try {
        // The callback updates importedCount while scanning, so the UI can show progress before
        // the result returns.
        val result = LibraryRepository.addAudioFolder(context, uri) { found ->
            importedCount.intValue = found
        }
        // With found 0 and failures 0 the notice reads "not found"; with added 3, duplicate 2 and
        // failures 1 it lists all three counts.
        importNotice.value = if (result.found == 0 && result.failures == 0) {
            "音楽ファイルが見つかりませんでした。"
        } else {
            "${result.added}曲を追加 · ${result.duplicate}曲は取り込み済み" +
                if (result.failures > 0) " · ${result.failures}件を読み込めませんでした" else ""
        }
        refresh.intValue++
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = "フォルダーを取り込めませんでした。保存先のアクセス権を確認して再試行してください。"
    } finally {
        // Runs even on cancellation, so the importing flag never stays stuck true.
        importing.value = false
    }
}
