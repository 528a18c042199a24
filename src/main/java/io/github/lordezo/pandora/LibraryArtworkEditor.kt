/*
 * Shows the current cover for a track or album and lets the user pick a new image, crop it and
 * store it under a key, or clear the stored one. A pick writes the image uri into pendingUri.
 * Holding that uri brings up a crop dialog keyed on it, which decodes the image on the IO
 * dispatcher. Confirming a crop writes the file on IO and passes it to LibraryArtwork.set. Setting
 * pendingUri back to null closes the crop dialog. Both dialogs share one error text, so a decode
 * or save failure is shown wherever the user is.
 */
package io.github.lordezo.pandora

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Sets or clears the cover stored under [key] (a track or an album): pick an image, crop it, save. */
@Composable
fun LibraryArtworkEditor(key: String, title: String, entry: LibraryEntry?, albumId: String?, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The overrides are read only to decide whether the clear button is enabled: it is enabled
    // only when something is stored under key.
    val overrides by LibraryArtwork.state.collectAsStateWithLifecycle()
    val artwork by rememberLibraryArtwork(entry, albumId)
    // rememberSaveable keeps a picked uri across recreation. The bitmap is not saved and is
    // decoded again from the uri.
    var pendingUri by rememberSaveable { mutableStateOf<String?>(null) }
    // While saving, pick and clear are disabled so a second write cannot start during the first.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // A cancelled pick returns null and changes nothing. A real pick clears any old error before
    // the crop dialog opens.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { error = ""; pendingUri = uri.toString() }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                // Nothing is drawn until the current artwork has loaded, or when there is none.
                artwork?.let { Image(it.asImageBitmap(), title, Modifier.size(160.dp)) }
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = { TextButton(onClick = { picker.launch("image/*") }, enabled = !saving, content = libraryArtworkEditorPickImageLabel) },
        dismissButton = {
            TextButton(onClick = { LibraryArtwork.set(key, null) }, enabled = overrides[key] != null && !saving, content = libraryArtworkEditorClearLabel)
            TextButton(onClick = onDismiss, content = libraryArtworkEditorCloseLabel)
        },
    )
    // The local copy lets the uri be used as non-null inside the key block.
    val uri = pendingUri
    // Keyed on the picked uri, so a new pick never shows the previous bitmap while it decodes.
    if (uri != null) key(uri) {
        // These are remembered inside key(uri), so each new uri starts with no bitmap and decoding
        // set to true.
        var bitmap by remember { mutableStateOf<Bitmap?>(null) }
        var decoding by remember { mutableStateOf(true) }
        // The effect restarts only when the uri changes, not on recomposition.
        LaunchedEffect(uri) {
            try {
                bitmap = withContext(Dispatchers.IO) { loadArtworkBitmap(context, Uri.parse(uri)) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving composition or switching uri ends the
                // decode instead of showing an error.
                throw e
            } catch (e: Exception) {
                // A failed decode shows its message and clears pendingUri, which removes the crop
                // dialog and leaves the main dialog showing the error.
                error = e.message ?: "画像を読み込めませんでした。"
                pendingUri = null
            } finally {
                // decoding is cleared on success, failure and cancellation alike.
                decoding = false
            }
        }
        // Dismissing the crop dialog only clears pendingUri. Nothing is saved.
        ArtworkCropDialog(bitmap, decoding, saving, false, error, { pendingUri = null }) { crop ->
            val image = bitmap ?: return@ArtworkCropDialog
            // The save runs in the editor's scope, not the crop block's effect, so it is cancelled
            // only when the whole editor leaves composition.
            scope.launch {
                saving = true
                try {
                    val file = withContext(Dispatchers.IO) { saveCroppedArtwork(context, image, crop) }
                    // The cover is set only after the file is written, and the crop dialog closes
                    // only after both succeed.
                    LibraryArtwork.set(key, file)
                    pendingUri = null
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // On failure pendingUri is kept, so the crop dialog stays open with the error
                    // and the user can retry.
                    error = e.message ?: "画像を保存できませんでした。"
                } finally {
                    // saving is reset in every outcome, so the buttons are enabled again after an
                    // error or a cancel.
                    saving = false
                }
            }
        }
    }
}
