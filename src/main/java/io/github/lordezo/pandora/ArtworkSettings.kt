/*
 * Builds the album-art settings section, where the user picks the video thumbnail, a gallery image
 * cropped to a square, or no artwork. The thumbnail and none chips write the mode straight into
 * the shared Store preferences through choose. The gallery chip opens the system document picker,
 * and the chosen URI is held in pendingUri, which opens ArtworkCropDialog. The image is decoded
 * off the main thread for that dialog, and its save callback runs save, which writes the cropped
 * file, points preferences at it and removes the previous image. Changes are turned down while
 * Store reports busy.
 */
package io.github.lordezo.pandora

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ArtworkSettings(p: Preferences, locked: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True only while save's coroutine runs; it disables all three chips and swaps the hint text
    // for a saving message.
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Held as a String so rememberSaveable can restore it; a non-null value is what keeps the crop
    // dialog open.
    val pendingUri = rememberSaveable { mutableStateOf<String?>(null) }
    // A null uri means the picker was cancelled and nothing changes; a pick made while busy only
    // shows an error and never opens the dialog.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null && Store.state.value.busy) error.value = "処理中は画像を変更できません。完了後に選んでください。"
        else if (uri != null) { error.value = ""; pendingUri.value = uri.toString() }
    }
    Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.primaryContainer) {
        Text(
            "アルバムアート · 選択中: ${p.artworkMode}",
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        FilterChip(
            selected = p.artworkMode == "サムネイル",
            onClick = { choose(error, "サムネイル") },
            label = { Text("サムネイル") },
            leadingIcon = if (p.artworkMode == "サムネイル") {
                { Icon(Icons.Filled.Check, null, modifier = Modifier.size(FilterChipDefaults.IconSize)) }
            } else null,
            enabled = !locked && !loading.value,
            modifier = Modifier.weight(1f),
        )
        // This chip does not set the mode itself; artworkMode becomes the gallery value only after
        // save succeeds.
        FilterChip(
            selected = p.artworkMode == "ギャラリー",
            onClick = { picker.launch(arrayOf("image/*")) },
            label = { Text("ギャラリー") },
            leadingIcon = if (p.artworkMode == "ギャラリー") {
                { Icon(Icons.Filled.Check, null, modifier = Modifier.size(FilterChipDefaults.IconSize)) }
            } else null,
            enabled = !locked && !loading.value,
            modifier = Modifier.weight(1f),
        )
    }
    // The preview needs both the gallery mode and a stored path, so a gallery mode with a blank
    // artworkImage shows nothing.
    if (p.artworkMode == "ギャラリー" && p.artworkImage.isNotBlank()) {
        AsyncImage(
            model = File(p.artworkImage),
            contentDescription = "選択したアルバムアート",
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp)
                .border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(12.dp))
                .clip(RoundedCornerShape(12.dp))
                .padding(6.dp),
        )
    }
    FilterChip(
        selected = p.artworkMode == "なし",
        onClick = { choose(error, "なし") },
        label = { Text("なし") },
        leadingIcon = if (p.artworkMode == "なし") {
            { Icon(Icons.Filled.Check, null, modifier = Modifier.size(FilterChipDefaults.IconSize)) }
        } else null,
        enabled = !locked && !loading.value,
    )
    Text(
        if (loading.value) "画像を保存中…" else "ギャラリー画像は位置・拡大を調整して正方形に切り抜きます。サムネイルは動画ごと、選んだ画像は次に保存するMP3すべてに適用します。",
        fontSize = 12.sp,
    )
    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    val uri = pendingUri.value
    // key(uri) discards the remembered bitmap and decoding flag whenever a different image is
    // picked, so an earlier bitmap never appears for a new one.
    if (uri != null) key(uri) {
        val bitmap = remember { mutableStateOf<Bitmap?>(null) }
        val decoding = remember { mutableStateOf(true) }
        // Decoding runs on the IO dispatcher and restarts only when uri changes; the finally
        // clears decoding so the dialog leaves its loading state on success and on failure alike.
        LaunchedEffect(uri) {
            try {
                bitmap.value = withContext(Dispatchers.IO) { loadArtworkBitmap(context, Uri.parse(uri)) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the composition stops the load instead
                // of being reported as a read error.
                throw e
            } catch (e: Exception) {
                error.value = e.message ?: "画像を読み込めませんでした。"
            } finally {
                decoding.value = false
            }
        }
        ArtworkCropDialog(
            bitmap = bitmap.value,
            loading = decoding.value,
            saving = loading.value,
            busy = locked,
            error = error.value,
            onDismiss = { pendingUri.value = null; error.value = "" },
            onSave = { crop -> bitmap.value?.let { save(scope, loading, error, context, pendingUri, it, crop) } },
        )
    }
}

/**
 * Copies the current preferences so that only artworkMode changes and any stored artworkImage path
 * is kept; while busy it returns without touching the error text.
 */
private fun choose(error: MutableState<String>, mode: String) {
    if (Store.state.value.busy) return
    Store.preferences(Store.state.value.preferences.copy(artworkMode = mode))
    error.value = ""
}

private fun save(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    context: Context,
    pendingUri: MutableState<String?>,
    bitmap: Bitmap,
    crop: ArtworkCrop,
) {
    // Returns without doing anything while a job is busy or a save is already running.
    if (Store.state.value.busy || loading.value) return
    scope.launch {
        loading.value = true
        error.value = ""
        var target: File? = null
        // Once preferences point at the new file it must be kept, whatever fails afterwards
        var saved = false
        try {
            // The cropped file is written on the IO dispatcher, and target is recorded so the
            // finally block can remove it if a later step fails.
            withContext(Dispatchers.IO) { target = saveCroppedArtwork(context, bitmap, crop) }
            // Busy is checked again after the write because a job may have started during it; when
            // it has, the exception leaves saved false and the new file is deleted.
            check(!Store.state.value.busy) { "処理が始まったため変更できません。完了後に画像を選んでください。" }
            val old = Store.state.value.preferences.artworkImage
            // target is non-null here because the IO block above assigned it before this line
            // could run.
            Store.preferences(Store.state.value.preferences.copy(artworkMode = "ギャラリー", artworkImage = target!!.absolutePath))
            saved = true
            // Clearing the URI closes the crop dialog only after preferences already hold the new
            // path.
            pendingUri.value = null
            // Only remove a previous image that lives in the app's own artwork folder
            if (old.isNotBlank()) File(old).takeIf { it.parentFile?.canonicalFile == File(context.filesDir, "artwork").canonicalFile }?.delete()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "画像を読み込めませんでした。"
        } finally {
            // Removes the new file only if preferences never switched to it, so a failed save
            // leaves the previous image and settings unchanged.
            if (!saved) target?.delete()
            // Always cleared, so the chips are enabled again after both success and failure.
            loading.value = false
        }
    }
}
