/*
 * Provides stateless Compose pieces for browsing library folders: a two-row header with navigation
 * buttons, a clickable card for one folder and a non-clickable caption card. Every action comes
 * from caller lambdas. The tile and caption both take their colors from libraryPalette and their
 * glass look from libraryCardGlass over the given backdrop.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LibraryFolderPath(currentFolderName: String?, onRoot: () -> Unit, onAll: () -> Unit, onManage: () -> Unit) {
  Column(Modifier.fillMaxWidth().testTag("library-folder-path")) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      TextButton(onRoot) { Text("フォルダ") }
      // When currentFolderName is null only the root button shows. The Spacer takes the weighted
      // slot instead, so the row fills its width either way.
      if (currentFolderName != null) {
        Text("›", Modifier.padding(horizontal = 4.dp))
        // weight(1f) gives the name only the width left after the root button and separator, so a
        // long name is cut to one ellipsized line.
        Text(currentFolderName, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
      } else {
        Spacer(Modifier.weight(1f))
      }
    }
    // The second row pushes both action buttons to the right edge.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
      TextButton(onAll) { Text("すべて") }
      TextButton(onManage) { Text("管理") }
    }
  }
}

@Composable
internal fun LibraryFolderTile(folder: LibraryFolderRow, accentColor: Color, isDark: Boolean, backdrop: LibraryBackdrop, onOpen: () -> Unit) {
  val palette = libraryPalette(accentColor, isDark)
  // The transparent Surface color lets the glass modifier's backdrop show through. The border is
  // the content color at 25% alpha. The test tag includes the folder id, so id 7 gives
  // "library-folder-7".
  Surface(onOpen, Modifier.fillMaxWidth().libraryCardGlass(palette, backdrop).testTag("library-folder-${folder.id}"), shape = RoundedCornerShape(16.dp), color = Color.Transparent, contentColor = palette.content, border = BorderStroke(1.dp, palette.content.copy(alpha = .25f))) {
    Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      Text("📁", fontSize = 26.sp)
      Column(Modifier.weight(1f)) {
        Text(folder.name, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text("${folder.count}件", style = MaterialTheme.typography.bodySmall)
      }
      Text("›", fontSize = 24.sp)
    }
  }
}

@Composable
internal fun LibraryFolderCaption(text: String, isDark: Boolean, backdrop: LibraryBackdrop) {
  // A null accent leaves the palette to depend only on isDark. This Surface has no click handler.
  val palette = libraryPalette(null, isDark)
  Surface(Modifier.fillMaxWidth().libraryCardGlass(palette, backdrop), shape = RoundedCornerShape(12.dp), color = Color.Transparent, contentColor = palette.content) {
    Text(text, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(12.dp))
  }
}
