/*
 * Provides three list-item composables for a LazyColumn screen: a header with quick-add, settings
 * and library buttons, a URL-entry panel, and a header for the video queue. Each class receives
 * Compose state holders through its constructor, reads them while composing or when clicked, and
 * writes back either to a passed MutableState such as settings or to the shared Store state flow.
 * Values read during composition, such as bitmap, videos and busy, make the item recompose when
 * they change, while values read only inside click lambdas are checked at click time.
 */
package io.github.lordezo.pandora

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.ColorScheme
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.TextButton
import kotlinx.coroutines.flow.update

/**
 * bubblePermission is read only inside the quick-add click handler, so a change in permission does
 * not recompose this header, but each click sees the current value.
 */
internal class PandoraHeaderItem(
  private val context: Context,
  private val bubblePermission: State<Boolean>,
  private val settings: MutableState<Boolean>,
) {
  @Composable
  fun LazyItemScope.Content() {
    Column(
      modifier = Modifier.padding(top = 16.dp, bottom = 10.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // The weighted label takes the leftover width, which pushes both buttons to the end of the
      // row.
      Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        Text("Android版", Modifier.weight(1f), fontSize = 12.sp)
        // The bubble preference is saved as enabled before permission or sync is checked, so it
        // stays on even when settings open instead. If the context is not an Activity, a successful
        // sync leaves the task in front.
        Button(
          onClick = {
            BubbleRuntime.error.value = ""
            Store.preferences(
              Store.state.value.preferences.copy(
                bubble = true
              )
            )
            // Without bubble permission or a successful sync, open the settings instead
            if (bubblePermission.value && BubbleRuntime.sync(context)) {
              (context as? Activity)?.moveTaskToBack(true)
            } else {
              settings.value = true
            }
          },
          contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
        ) { Text("クイック追加") }
        // Unlike quick add, this only opens settings and leaves the bubble preference and
        // BubbleRuntime.error unchanged.
        Button(
          onClick = { settings.value = true },
          contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
        ) { Text("⚙") }
      }
      TitleLogo(Modifier.align(Alignment.CenterHorizontally))
      Spacer(Modifier.height(12.dp))
      Text("ダウンロード", fontSize = 32.sp, fontWeight = FontWeight.Bold)
      // Opens LibraryActivity through an explicit Intent with no extras, started from the context
      // passed in.
      Button(
        onClick = {
          context.startActivity(Intent(context, LibraryActivity::class.java))
        },
        modifier = Modifier
          .fillMaxWidth()
          .padding(top = 12.dp)
      ) {
        Text("縦スクロール / LocalDrop")
      }
    }
  }
}

/**
 * URL入力パネルを表示するリストアイテム
 */
class PandoraItemContent(
    private val p: Preferences,
    private val bitmap: State<Bitmap?>,
    private val text: MutableState<String>,
    private val colors: ColorScheme,
    private val s: State<ScreenState>,
    private val clipboard: ClipboardManager,
    private val error: MutableState<String>,
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val pending: MutableState<Intent?>
) {
    /**
     * A new PandoraPanelContent is built on each recomposition from the same state holders, so the
     * panel works on their current values rather than on values copied once.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading bitmap.value here makes the panel hidden while no bitmap exists and recompose
        // when one arrives.
        Panel(
            glass = p.glass,
            content = {
                PandoraPanelContent(
                    text, p = p, colors = colors, s = s, clipboard = clipboard, error = error, context = context, permission = permission, pending = pending
                ).apply {
                    invoke()
                }
            },
            visible = bitmap.value != null
        )
    }
}

/**
 * Every action below is disabled while state.value.busy is true, so the queue cannot be changed in
 * the middle of a busy operation.
 */
internal class PandoraQueueHeaderItem(
    private val state: State<ScreenState>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The count is the size of the whole list, selected or not; for example, 5
                    // videos with 2 selected shows 5.
                    TintBadge("保存する動画 (${state.value.videos.size})", strong = true)
                }
                // Enabled only when there is at least one selected video; any on an empty list
                // returns false, so the button is disabled when the queue is empty.
                Button(
                    onClick = { Store.removeSelected() },
                    enabled = !state.value.busy && state.value.videos.any { it.selected },
                ) { Text("選択項目を削除") }
            }

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton({ SavedDownloads.excludeSaved() }, enabled = !state.value.busy) {
                    Text("ダウンロード済除外")
                }
                TextButton({
                    // update applies the copy to the current flow value, and map keeps every other
                    // field of each video while setting selected to true. Store.save runs
                    // afterwards, so it is called once the state already holds the new selection.
                    Store.state.update { s -> s.copy(videos = s.videos.map { it.copy(selected = true) }) }
                    Store.save()
                }, enabled = !state.value.busy) {
                    Text("全選択")
                }
                TextButton({
                    // Mirrors select-all with selected set to false, again updating the flow
                    // before Store.save is called.
                    Store.state.update { s -> s.copy(videos = s.videos.map { it.copy(selected = false) }) }
                    Store.save()
                }, enabled = !state.value.busy) {
                    Text("全解除")
                }
            }
        }
    }
}
