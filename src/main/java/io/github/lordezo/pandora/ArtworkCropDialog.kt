/*
 * Shows a full-screen dialog where the user pans and zooms a bitmap inside a square frame, and
 * hands the chosen ArtworkCrop to onSave. The crop lives in three saveable floats. Pinch, drag and
 * the slider pass their new values through boundedCrop with the bitmap's size, then write them
 * through change; the reset button writes through change directly. The preview's graphics layer
 * turns those three values into a scale and an offset, so the frame shows the region the crop
 * describes. Editing needs a bitmap and no loading, saving or busy state, while cancelling is
 * blocked only during saving.
 */
package io.github.lordezo.pandora

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun ArtworkCropDialog(
    bitmap: Bitmap?,
    loading: Boolean,
    saving: Boolean,
    busy: Boolean,
    error: String,
    onDismiss: () -> Unit,
    onSave: (ArtworkCrop) -> Unit,
) {
    // The centre values are fractions of the bitmap's width and height (0.5 is the middle), as the
    // translation in the preview shows. rememberSaveable keeps all three across configuration
    // changes.
    var zoom by rememberSaveable { mutableFloatStateOf(1f) }
    var centerX by rememberSaveable { mutableFloatStateOf(0.5f) }
    var centerY by rememberSaveable { mutableFloatStateOf(0.5f) }
    // The size is not saved, because onSizeChanged measures it again after every layout.
    var previewSize by remember { mutableStateOf(IntSize.Zero) }
    // The crop is rebuilt from the three state values on every recomposition, and it is the value
    // each edit starts from and the value onSave receives.
    val crop = ArtworkCrop(zoom, centerX, centerY)
    // One flag enables the gestures, the slider, the reset and the save button, so none of them
    // can change the crop while a bitmap is missing or work is running.
    val canEdit = bitmap != null && !loading && !saving && !busy
    val primary = MaterialTheme.colorScheme.primary
    // The cache is keyed on the bitmap, so the conversion runs again only when a different Bitmap
    // instance is passed in.
    val imageBitmap = remember(bitmap) { bitmap?.asImageBitmap() }

    // Every edit writes all three fields here, so the crop never holds a zoom from one edit and a
    // centre from another.
    fun change(next: ArtworkCrop) {
        zoom = next.zoom
        centerX = next.centerX
        centerY = next.centerY
    }

    val previewContent: @Composable (Modifier) -> Unit = { mod ->
        Box(
            modifier =
                // The frame is the largest square that fits, as what it frames is saved square.
                mod.wrapContentSize().aspectRatio(1f).onSizeChanged { previewSize = it }
                    .padding(12.dp)
                    .border(3.dp, primary, RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(10.dp))
                    .clip(RoundedCornerShape(10.dp))
                    .transformable(
                        state =
                            rememberTransformableState { zoomChange, panChange, _ ->
                                if (bitmap == null || previewSize.width <= 0 || previewSize.height <= 0) {
                                    // Without a bitmap there are no dimensions to bound against. A
                                    // zero preview size would also make the pan division below
                                    // divide by zero.
                                    return@rememberTransformableState
                                }
                                // A pan in pixels becomes a fraction of the frame and is
                                // subtracted, because dragging the image right moves the crop
                                // window left. For example, a 50 px drag in a 500 px frame moves
                                // centerX from 0.5 to 0.4. A pinch multiplies the zoom, so a zoom
                                // of 2 with a pinch change of 1.5 gives 3, before boundedCrop
                                // applies.
                                change(
                                    boundedCrop(
                                        crop.copy(
                                            zoom = crop.zoom * zoomChange,
                                            centerX = crop.centerX - panChange.x / previewSize.width,
                                            centerY = crop.centerY - panChange.y / previewSize.height,
                                        ),
                                        bitmap.width,
                                        bitmap.height,
                                    )
                                )
                            },
                        enabled = canEdit,
                    )
                    .testTag("artwork-crop-preview"),
            contentAlignment = Alignment.Center,
        ) {
            if (imageBitmap != null) {
                Image(
                    bitmap = imageBitmap,
                    contentDescription = "切り取るアルバム画像",
                    modifier =
                        Modifier.fillMaxSize().graphicsLayer {
                            // ContentScale.Fit draws `fit` pixels per bitmap pixel. The square crop
                            // window is scaled to fill the layer's shorter side, and its centre
                            // (centerX, centerY) is moved to the layer's centre, so the frame shows
                            // what is saved.
                            val fit = minOf(size.width / imageBitmap.width, size.height / imageBitmap.height)
                            // For a 400×400 layer and an 800×400 bitmap, fit is min(0.5, 1) = 0.5.
                            // At zoom 1, scale is 400 / (400 × 0.5) = 2, so the drawn 400×200
                            // image grows to 800×400 and its 400-pixel side fills the layer.
                            val scale = minOf(size.width, size.height) * zoom / (minOf(imageBitmap.width, imageBitmap.height) * fit)
                            scaleX = scale
                            scaleY = scale
                            // graphicsLayer scales around the layer's centre, so the offset is
                            // measured in scaled pixels. In the example above, with centerX 0.25,
                            // the shift is 0.25 × 800 × 0.5 × 2 = 200 px right, which brings the
                            // point 200 px left of centre onto the centre.
                            translationX = (0.5f - centerX) * imageBitmap.width * fit * scale
                            translationY = (0.5f - centerY) * imageBitmap.height * fit * scale
                        },
                    contentScale = ContentScale.Fit,
                )
            }
            // The spinner sits centred in the frame, over any image that is already shown.
            if (loading) CircularProgressIndicator()
        }
    }

    val controls: @Composable (Modifier) -> Unit = { mod ->
        Column(
            modifier = mod.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("枠の内側を正方形で保存します。画像をドラッグして位置を調整し、ピンチで拡大できます。", fontSize = 13.sp)
            Text("拡大 ${"%.1f".format(zoom)}倍", fontWeight = FontWeight.Bold)
            Slider(
                value = zoom,
                onValueChange = { value ->
                    if (bitmap != null) {
                        // The slider's value goes through boundedCrop like a pinch does, so both
                        // inputs follow the same bounds. The 1 to 5 range only limits the slider
                        // itself.
                        change(boundedCrop(crop.copy(zoom = value), bitmap.width, bitmap.height))
                    }
                },
                modifier =
                    Modifier.testTag("artwork-crop-zoom").semantics {
                        contentDescription = "画像の拡大率"
                    },
                enabled = canEdit,
                valueRange = 1f..5f,
            )
            // Reset writes the default-constructed ArtworkCrop without passing it through
            // boundedCrop.
            TextButton(
                onClick = { change(ArtworkCrop()) },
                enabled = canEdit,
            ) { Text("中央に戻す") }
            // While busy, this message explains why the controls are disabled.
            if (busy)
                Text("DL中・一時停止中は変更できません。", color = MaterialTheme.colorScheme.error)
            if (error.isNotBlank())
                Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel stays available while loading or busy and is blocked only while saving,
                // the same rule the dialog's dismiss request follows.
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    enabled = !saving,
                ) { Text("キャンセル") }
                // Because canEdit includes saving, a second save cannot start until the first one
                // has finished.
                Button(
                    onClick = { onSave(crop) },
                    modifier = Modifier.weight(1f),
                    enabled = canEdit,
                ) { Text(if (saving) "保存中…" else "保存する") }
            }
        }
    }

    // Turning off the platform default width lets the dialog fill the screen. An outside tap or
    // back press is ignored while saving.
    Dialog(
        onDismissRequest = { if (!saving) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // safeDrawingPadding keeps the frame and buttons clear of system bars and display cutouts.
        Surface(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
            BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                // Side by side in landscape, stacked in portrait
                if (maxWidth > maxHeight) {
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // In landscape each half gets equal width, and the preview's aspectRatio
                        // then fits the largest square into its half.
                        previewContent(Modifier.weight(1f).fillMaxHeight())
                        controls(Modifier.weight(1f).fillMaxHeight())
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        // In portrait the controls keep their natural height and the preview takes
                        // the rest of the height. The controls' vertical scroll keeps them
                        // reachable when space runs short.
                        previewContent(Modifier.fillMaxWidth().weight(1f))
                        controls(Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}
