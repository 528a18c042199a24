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

/**
 * The permission state is only read here, while settings is set to true by both buttons to open
 * the settings view.
 */
private class PandoraItemContent(
  private val context: Context,
  private val bubblePermission: State<Boolean>,
  private val settings: MutableState<Boolean>,
) {
  @Composable
  private fun LazyItemScope.Content() {
    Column(
      modifier = Modifier.padding(top = 16.dp, bottom = 10.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        // The weight gives the label the leftover width, pushing both buttons to the row's end.
        Text("Android版", Modifier.weight(1f), fontSize = 12.sp)
        // The bubble preference is saved as enabled before permission or sync is checked, so it
        // stays on even when settings open instead. The cast expects the store to hold a
        // ScreenState and throws otherwise. If the context is not an Activity, a successful sync
        // leaves the task in front.
        Button(
          onClick = {
            BubbleRuntime.error.value = ""
            Store.preferences(
              (Store.state.value as ScreenState).preferences.copy(
                bubbleEnabled = true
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
        Button(
          onClick = { settings.value = true },
          contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
        ) { Text("⚙") }
      }
      // The column aligns children to the start, so the logo overrides that to sit centered.
      TitleLogo(Modifier.align(Alignment.CenterHorizontally))
      Spacer(Modifier.height(12.dp))
      Text("ダウンロード", fontSize = 32.sp, fontWeight = FontWeight.Bold)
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
