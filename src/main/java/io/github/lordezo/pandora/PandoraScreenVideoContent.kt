/*
 * Builds the scrollable detail panel for one Video, showing most parts only when their data
 * applies. Three private click handlers do the work: one asks DownloadService to refresh the
 * video, one copies the error text to the clipboard, and one opens the saved file in another app.
 * Results go back only through the MutableState holders passed in: preview, error and
 * thumbnailTone.
 */
package io.github.lordezo.pandora

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

internal class PandoraScreenVideoContent(
    private val video: Video,
    private val thumbnailTone: MutableState<Color>,
    private val context: Context,
    private val screenState: State<ScreenState>,
    private val preview: MutableState<Video?>,
    private val error: MutableState<String>,
    private val colors: ColorScheme,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Column(
            Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (video.thumbnail.isNotBlank()) {
                // The onTone lambda is remembered per thumbnailTone, and each color
                // TintedThumbnail passes to it is stored there for the caller to use.
                TintedThumbnail(
                    url = video.thumbnail,
                    modifier = Modifier.fillMaxWidth().height(170.dp)
                        .clip(RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Fit,
                    onTone = remember(thumbnailTone) { { color: Color ->
                        thumbnailTone.value = color
                    } })
            }
            Text(video.site + " · " + durationText(video.duration) + " · " + video.status)
            if (video.audioInfo.isNotBlank()) {
                Text(video.audioInfo)
            }
            // Duration not known yet: offer to fetch the video info again.
            if (positiveDuration(video.duration) == null) {
                // Disabled while screenState reports busy, so the button cannot be pressed while
                // work is running.
                TextButton(
                    onClick = remember(context, video) {
                        {
                            onRefreshClick(context, video, preview, error)
                        }
                    },
                    enabled = !screenState.value.busy
                ) { Text("情報を更新") }
            }
            if (video.error.isNotBlank()) {
                SelectionContainer { Text(video.error, color = colors.error) }
                // The clipboard is read here because a composition local can only be read during
                // composition; the click handler then uses the captured instance.
                val clipboard = LocalClipboardManager.current
                TextButton(
                    onClick = remember(clipboard, video) {
                        {
                            onCopyErrorClick(clipboard, video)
                        }
                    }
                ) { Text("エラーをコピー") }
            }
            if (video.savedUri.isNotEmpty()) {
                Button(
                    onClick = remember(video, context) {
                        {
                            onOpenSavedClick(video, context, error)
                        }
                    }
                ) { Text("フォルダを開く") }
            }
        }
    }

    /**
     * Starts DownloadService as a foreground service with action REFRESH and the video's url under
     * the urls extra; runCatching catches any exception from the start call.
     */
    private fun onRefreshClick(context: Context, video: Video, preview: MutableState<Video?>, error: MutableState<String>) {
        val refreshResult =
            runCatching {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, DownloadService::class.java).setAction("REFRESH")
                        .putExtra("urls", video.url)
                )
            }
        // The preview is cleared only when the service start returned without throwing; on failure
        // it stays, and error gets the exception message instead.
        if (refreshResult.isSuccess) {
            preview.value = null
        }
        var e = refreshResult.exceptionOrNull()
        if (e != null) {
            error.value = "動画情報を更新できませんでした: " + e.message
        }
    }

    private fun onCopyErrorClick(clipboard: ClipboardManager, video: Video) {
        // A fixed header line goes before the error text, separated by a newline, so the copied
        // text also names the app and its version.
        clipboard.setText(AnnotatedString("Youtube Pandora! Android 0.4.36\n" + video.error))
    }

    private fun onOpenSavedClick(video: Video, context: Context, error: MutableState<String>) {
        val openResult =
            runCatching {
                val savedUri = Uri.parse(video.savedUri)
                context.startActivity(
                    Intent(Intent.ACTION_VIEW).setDataAndType(
                        savedUri,
                        context.contentResolver.getType(savedUri) ?: "*/*"
                    ).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
            }
        // Any failure, such as ActivityNotFoundException when no app handles the view intent,
        // shows one fixed message that leaves out the exception text.
        if (openResult.exceptionOrNull() != null) {
            error.value =
                "ファイルを開くアプリが見つかりません。ギャラリーまたはファイル管理で保存先を確認してください。新しい保存先はDownload/YoutubePandora!です。"
        }
    }
}
