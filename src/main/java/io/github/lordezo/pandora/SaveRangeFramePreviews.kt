/*
 * Shows start and end preview frames for a selected save range of a video, fetched through a
 * RangePreviewLoader. The outer composable first loads a storyboard for the video, then hands one
 * tile per range endpoint to RangeFrame, which fetches and draws that tile's image. A shared
 * retryCount ties the two levels together: a retry tap invalidates the video in the loader and
 * bumps the count, which restarts the storyboard fetch and both frame fetches. Exceptions from
 * either fetch become an empty result, while ordinary coroutine cancellation is rethrown.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.conflate

@Composable
internal fun SaveRangeFramePreviews(
    video: Video,
    selection: SaveRangeBarSelection,
    loader: RangePreviewLoader? = null,
) {
    // A different video resets all remembered state below, including retryCount and the loader.
    key(video.key, video.url) {
        val context = LocalContext.current
        // An injected loader wins; otherwise a network loader is created once per context and kept
        // across recompositions.
        val appLoader = loader ?: remember(context) { NetworkRangePreviewLoader(context) }
        var retryCount by remember { mutableIntStateOf(0) }
        // Keying on retryCount restarts produceState, so each retry tap refetches the storyboard
        // and shows the loading state again until it finishes.
        val storyboard by key(retryCount, appLoader) {
            // The default StoryboardResult() stays as the value until the fetch returns or fails.
            produceState(StoryboardResult()) {
                value = try {
                    StoryboardResult(loading = false, source = appLoader.storyboard(video))
                } catch (_: TimeoutCancellationException) {
                    StoryboardResult(loading = false)
                } catch (e: CancellationException) {
                    // Rethrowing lets produceState cancel cleanly when its key or the composition
                    // goes away.
                    throw e
                } catch (_: Exception) {
                    StoryboardResult(loading = false)
                }
            }
        }
        val source = storyboard.source

        // The order of these branches matters: a loaded source is shown even if loading were still
        // set, and the failure text appears only once loading is false with no source.
        when {
            source != null -> {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    RangeFrame(
                        label = "開始",
                        tile = source.tile(selection.start),
                        loader = appLoader,
                        retryCount = retryCount,
                        modifier = Modifier.weight(1f),
                    )
                    // Each endpoint gets its own tile, so moving only one end of the selection
                    // refetches only that side's image.
                    RangeFrame(
                        label = "終了",
                        tile = source.tile(selection.end, true),
                        loader = appLoader,
                        retryCount = retryCount,
                        modifier = Modifier.weight(1f),
                    )
                }
                Text(
                    "プレビュー画像は一定間隔です。保存時刻はバー・入力欄の指定を使います。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
                TextButton(
                    onClick = { appLoader.invalidate(video); retryCount += 1 },
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                ) {
                    Text("↻再取得", maxLines = 1, softWrap = false, overflow = TextOverflow.Clip)
                }
            }
            storyboard.loading -> {
                Row(
                    modifier = Modifier.fillMaxWidth().height(76.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    Text("位置のプレビューを取得しています…", fontSize = 12.sp)
                }
            }
            else -> {
                Text(
                    "この動画の位置プレビューを取得できません。範囲指定は使えます。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
                TextButton(onClick = { appLoader.invalidate(video); retryCount += 1 }) { Text("再取得") }
            }
        }
    }
}

@Composable
private fun RangeFrame(
    label: String,
    tile: StoryboardTile,
    loader: RangePreviewLoader,
    retryCount: Int,
    modifier: Modifier,
) {
    // rememberUpdatedState lets the snapshotFlow below see each new tile without restarting
    // produceState, so the previous image stays up while the next one loads.
    val requestedTile by rememberUpdatedState(tile)
    // A retry (retryCount bump) or a new loader restarts the frame fetches too.
    val frame by key(loader, retryCount) {
        produceState(PreviewFrame()) {
            // conflate drops intermediate tiles while a fetch is running. For example, if the
            // selection moves through tiles A, B and C during A's fetch, only C is fetched next.
            snapshotFlow { requestedTile }
                .conflate()
                .collect { currentTile ->
                    value = value.copy(loading = true)
                    // Because requestedTile is read again after the fetch, a tile that is already
                    // stale gets its image shown with loading still true until the newer tile's
                    // fetch ends.
                    value = try {
                        // Stays loading when a newer tile was requested meanwhile.
                        PreviewFrame(
                            loading = currentTile != requestedTile,
                            image = loader.frame(currentTile),
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        // A failed fetch clears the image, so the placeholder text replaces any
                        // earlier frame.
                        PreviewFrame(loading = false)
                    }
                }
        }
    }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant).testTag("save-range-preview-$label"),
            contentAlignment = Alignment.Center,
        ) {
            val image = frame.image
            if (image != null) {
                Image(
                    bitmap = image.asImageBitmap(),
                    contentDescription = "${label}位置のプレビュー",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            } else if (!frame.loading) {
                Text("画像なし", fontSize = 12.sp)
            }
            if (frame.loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp).align(if (image == null) Alignment.Center else Alignment.TopEnd).padding(2.dp),
                    strokeWidth = 2.dp,
                )
            }
        }
    }
}
