/*
 * Draws a blurred, faded wallpaper image and a full-screen dialog for previewing and tuning it.
 * BackgroundPreviewDialog splits its height evenly between a scaled sample and a scrolling control
 * column. Every control builds a changed copy of Preferences and passes it to onChange. The caller
 * holds the state and must pass the new value back before the sliders, labels and sample move. The
 * sample stacks WallpaperLayer under mock screen content and uses a custom measure policy to fit
 * that stack to the window's aspect ratio.
 */
package io.github.lordezo.pandora

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.roundToInt

@Composable
fun WallpaperLayer(
    bitmap: Bitmap?,
    preferences: Preferences,
    modifier: Modifier = Modifier,
) {
    // The theme background is always painted, so a null bitmap leaves only the plain background
    // color.
    Box(modifier.background(MaterialTheme.colorScheme.background)) {
        if (bitmap != null) {
            // Alpha is the inverse of the opacity setting, so 0.25 draws the image at 0.75 alpha
            // and 1 hides it. Crop fills the box while keeping the image's aspect ratio, and the
            // blur setting is used directly as a dp radius.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .blur(preferences.blur.dp),
                contentScale = ContentScale.Crop,
                alpha = 1f - preferences.opacity,
            )
        }
    }
}

@Composable
fun BackgroundPreviewDialog(
    bitmap: Bitmap?,
    preferences: Preferences,
    loading: Boolean,
    imageError: String,
    onChange: (Preferences) -> Unit,
    onPick: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The window size is read outside the Dialog and handed to the sample, so the preview matches
    // the proportions of the hosting window.
    val screenSize = LocalWindowInfo.current.containerSize
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // safeDrawingPadding keeps the content clear of system bars and cutouts in the full-screen
        // dialog.
        Surface(
            modifier = Modifier.fillMaxSize().safeDrawingPadding(),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("背景", modifier = Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    TextButton(onClick = onDismiss) {
                        Text("閉じる")
                    }
                }
                // The sample and the controls both take weight 1f, so they share the height left
                // under the header equally.
                BackgroundSample(bitmap, preferences, screenSize, Modifier.weight(1f).fillMaxWidth())
                // hasImage comes from the loaded bitmap, not from preferences.wallpaper. A stored
                // wallpaper whose bitmap is still null therefore keeps the sliders disabled.
                BackgroundControls(
                    preferences,
                    bitmap != null,
                    loading,
                    imageError,
                    onChange,
                    onPick,
                    Modifier.weight(1f).fillMaxWidth(),
                )
            }
        }
    }
}

@Composable
private fun BackgroundControls(
    preferences: Preferences,
    hasImage: Boolean,
    loading: Boolean,
    imageError: String,
    onChange: (Preferences) -> Unit,
    onPick: () -> Unit,
    modifier: Modifier,
) {
    // The column scrolls because its controls may not fit in half the dialog height.
    Column(
        modifier = modifier.testTag("background-controls").verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Picking is disabled while a load is running, so a second pick cannot start on top of
            // it.
            Button(onClick = onPick, enabled = !loading) {
                Text(if (loading) "読み込み中…" else "画像を選択")
            }
            // Clearing writes an empty wallpaper value through onChange. The button is enabled
            // only when the stored wallpaper is non-blank and nothing is loading.
            TextButton(
                onClick = { onChange(preferences.copy(wallpaper = "")) },
                enabled = !loading && preferences.wallpaper.isNotBlank(),
            ) {
                Text("画像を解除")
            }
        }
        // A blank error string hides the message entirely.
        if (imageError.isNotBlank()) {
            Text(imageError, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
        // The hint shows only when there is no bitmap and no load in progress.
        if (!hasImage && !loading) {
            Text("画像を選ぶとプレビューできます。", fontSize = 12.sp)
        }
        // Opacity uses the Slider's default 0..1 range and is shown as a rounded percent, for
        // example 0.374 gives 37%.
        Text("背景の透明度 ${(preferences.opacity * 100).roundToInt()}%")
        // The slider keeps no value of its own. Each drag step emits a copy, and the thumb moves
        // only after the caller recomposes with it.
        Slider(
            value = preferences.opacity,
            onValueChange = { onChange(preferences.copy(opacity = it)) },
            modifier = Modifier.testTag("background-opacity"),
            enabled = hasImage && !loading,
        )
        Text("パネルの透過率 ${(preferences.glass * 100).roundToInt()}%")
        // Glass is capped at 0.85, so its label never goes above 85%.
        Slider(
            value = preferences.glass,
            onValueChange = { onChange(preferences.copy(glass = it)) },
            modifier = Modifier.testTag("background-glass"),
            enabled = hasImage && !loading,
            valueRange = 0f..0.85f,
        )
        // Blur runs from 0 to 40 and is shown rounded to an integer, for example 12.6 shows 13.
        Text("背景のぼかし ${preferences.blur.roundToInt()}")
        Slider(
            value = preferences.blur,
            onValueChange = { onChange(preferences.copy(blur = it)) },
            modifier = Modifier.testTag("background-blur"),
            enabled = hasImage && !loading,
            valueRange = 0f..40f,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("ダークモード", Modifier.weight(1f))
            // Unlike the sliders, the dark-mode switch stays enabled without an image or during
            // loading.
            Switch(
                checked = preferences.dark,
                onCheckedChange = { onChange(preferences.copy(dark = it)) },
            )
        }
        Text(
            "変更は自動保存されます。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
    }
}

@Composable
private fun BackgroundSample(
    bitmap: Bitmap?,
    preferences: Preferences,
    screenSize: IntSize,
    modifier: Modifier,
) {
    // The color scheme is read once here so the nested preview content uses the same colors.
    val colorScheme = MaterialTheme.colorScheme
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("仕上がりプレビュー", fontWeight = FontWeight.Bold, fontSize = 14.sp)
        Surface(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = colorScheme.surfaceVariant,
        ) {
            Layout(
                modifier = Modifier.fillMaxSize().padding(10.dp).testTag("background-preview").clearAndSetSemantics {
                    contentDescription = "背景の表示サンプル。透明度 ${(preferences.opacity * 100).roundToInt()}%" +
                        "、パネル透過率 ${(preferences.glass * 100).roundToInt()}%" +
                        "、ぼかし ${preferences.blur.roundToInt()}"
                },
                measurePolicy = remember(screenSize) {
                    // Fits the sample into the available space at the screen's aspect ratio, centered.
                    MeasurePolicy { measurables, constraints ->
                        val screenWidth = screenSize.width.coerceAtLeast(1)
                        // Both sides are forced to at least 1 to avoid dividing by zero while the
                        // window size is still reported as 0.
                        val screenHeight = screenSize.height.coerceAtLeast(1)
                        // The smaller ratio wins so the sample fits both ways. For a 400x300 area
                        // and a 1080x2400 window, the ratios are 0.370 and 0.125, so the scale is
                        // 0.125.
                        val scale = minOf(
                            constraints.maxWidth.toFloat() / screenWidth,
                            constraints.maxHeight.toFloat() / screenHeight,
                        )
                        // Continuing that example, the child is 135 wide (1080 x 0.125) and 300
                        // tall (2400 x 0.125).
                        val childWidth = (screenWidth * scale).roundToInt()
                        val childHeight = (screenHeight * scale).roundToInt()
                        // Fixed constraints force every child to exactly the scaled screen size,
                        // whatever it would request.
                        val placeables = measurables.map { it.measure(Constraints.fixed(childWidth, childHeight)) }
                        // The layout fills all the space it is given and centers the child. In the
                        // example the child is placed at x = (400 - 135) / 2 = 132 and y = 0.
                        layout(constraints.maxWidth, constraints.maxHeight) {
                            placeables.forEach {
                                it.place(
                                    (constraints.maxWidth - childWidth) / 2,
                                    (constraints.maxHeight - childHeight) / 2,
                                )
                            }
                        }
                    }
                },
                content = {
                // Clipping keeps the wallpaper and its blur inside the rounded corners of the
                // sample.
                Box(Modifier.fillMaxSize().clip(RoundedCornerShape(24.dp))) {
                    WallpaperLayer(bitmap, preferences, Modifier.fillMaxSize())
                    // Only the inner weighted column scrolls, so the last Panel stays pinned at
                    // the bottom of the sample.
                    Column(
                        modifier = Modifier.fillMaxSize().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Column(
                            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            TitleLogo(Modifier.align(Alignment.CenterHorizontally))
                            Text("ダウンロード", color = colorScheme.onBackground, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                            // Every Panel call receives the same two inputs: whether a bitmap
                            // exists, and the glass value.
                            Panel(bitmap != null, preferences.glass) {
                                Text("サンプル", color = colorScheme.onSurfaceVariant, fontSize = 12.sp)
                            }
                            Panel(bitmap != null, preferences.glass) {
                                PreviewAction("サンプル")
                            }
                            Panel(bitmap != null, preferences.glass) {
                                Text(if (preferences.dark) "ダークモード" else "ライトモード")
                            }
                        }
                        Panel(bitmap != null, preferences.glass) {
                            PreviewAction("ダウンロード")
                        }
                    }
                }
                },
            )
        }
    }
}

@Composable
private fun PreviewAction(text: String) {
    // The primary-colored rounded bar has no click handler, so it is display-only inside the
    // sample.
    Surface(
        modifier = Modifier
            .fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(14.dp),
            fontWeight = FontWeight.Medium,
        )
    }
}
