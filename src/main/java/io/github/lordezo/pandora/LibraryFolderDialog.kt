/*
 * Shows a dialog for choosing, creating, renaming and deleting library folders. Passing a
 * non-empty moving list turns it into a move-to-folder dialog. Folder data is read from
 * LibraryExtras.state. A choice either reports a folder id through onSelect and closes, or moves
 * the items and calls onMoved. Create and rename share one name dialog, and delete opens a
 * confirmation dialog; both are driven by saveable state values.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * When moving is empty, the dialog acts as a folder filter, with a root entry, a per-folder rename
 * and delete menu, and an unfiled entry; in move mode the root entry and the menus are hidden.
 */
@Composable
fun LibraryFolderDialog(
    collection: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
    moving: List<String> = emptyList(),
    onMoved: () -> Unit = {}
) {
    val state by LibraryExtras.state.collectAsStateWithLifecycle()
    var creating by rememberSaveable { mutableStateOf(false) }
    var rename by rememberSaveable { mutableStateOf("") }
    var deleting by rememberSaveable { mutableStateOf("") }
    // Unlike the other flags, error uses plain remember, so it is not kept across configuration
    // changes.
    var error by remember { mutableStateOf("") }
    // In move mode, choose moves the items and leaves closing the dialog to onMoved; otherwise it
    // selects the folder and closes. Any exception becomes an inline error message instead of
    // propagating.
    fun choose(choice: String) { runCatching { if (moving.isNotEmpty()) { LibraryExtras.moveToFolder(choice, moving); onMoved() } else { onSelect(choice); onDismiss() } }.onFailure { error = "フォルダーを更新できませんでした。" } }
    // The last entry passes "unfiled" when filtering, but an empty id when moving, for taking the
    // items out of their folders.
    AlertDialog(onDismissRequest = onDismiss, title = { Text(if (moving.isEmpty()) "フォルダー" else "${moving.size}件をフォルダーへ移動") }, text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) { Text("ライブラリー内で整理します。保存元のファイルの場所は変わりません。"); if (moving.isEmpty()) TextButton({ choose(LIBRARY_FOLDER_ROOT) }) { Text("すべて") }; state.folders.forEach { folder -> key(folder.id) { Row(Modifier.fillMaxWidth()) { TextButton({ choose(folder.id) }, Modifier.weight(1f)) { Text("📁 ${folder.name}" + if (collection == folder.id) " ✓" else "") }; if (moving.isEmpty()) { var menu by remember { mutableStateOf(false) }; Box { TextButton({ menu = true }) { Text("⋮") }; DropdownMenu(menu, { menu = false }) { DropdownMenuItem(text = { Text("名前を変更") }, onClick = { menu = false; rename = folder.id }); DropdownMenuItem(text = { Text("削除") }, onClick = { menu = false; deleting = folder.id }) } } } } } }; TextButton({ creating = true }) { Text("＋ フォルダーを作成") }; HorizontalDivider(); TextButton({ choose(if (moving.isEmpty()) "unfiled" else "") }) { Text(if (moving.isEmpty()) "未分類" else "フォルダーから外す（未分類へ）") }; if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error) } }, confirmButton = { TextButton(onDismiss) { Text("閉じる") } })
    // rename holds the id of the folder being renamed, and blank means none. The name field starts
    // with that folder's name, or empty when creating. Creating in move mode puts the moved items
    // into the new folder.
    if (creating || rename.isNotBlank()) PlaylistNameDialog(state.folders.firstOrNull { it.id == rename }?.name.orEmpty(), { creating = false; rename = "" }, { name -> if (creating) { val id = LibraryExtras.createFolder(name, moving); if (moving.isNotEmpty()) onMoved() else { onSelect(id); onDismiss() } } else LibraryExtras.renameFolder(rename, name); creating = false; rename = "" }, "フォルダー")
    // If the folder shown by collection is deleted, selection falls back to the root. deleting is
    // cleared whether or not the delete succeeds.
    if (deleting.isNotBlank()) AlertDialog(onDismissRequest = { deleting = "" }, title = { Text("フォルダーを削除") }, text = { Text("フォルダー内のファイルを未分類に戻してこのフォルダーを削除しますか？") }, confirmButton = { TextButton({ val ok = runCatching { LibraryExtras.deleteFolder(deleting) }.isSuccess; if (ok && collection == deleting) onSelect(LIBRARY_FOLDER_ROOT); if (!ok) error = "フォルダーを削除できませんでした。"; deleting = "" }) { Text("削除") } }, dismissButton = { TextButton({ deleting = "" }) { Text("キャンセル") } })
}
