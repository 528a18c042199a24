/*
 * Renders album rows for the library and the dialog that creates, edits or deletes an album.
 * LibraryAlbumTile derives a card palette from the album's first-track artwork, switches padding,
 * artwork size and trailing control on the DETAILS layout, and forwards taps through onOpen and
 * onPlay. LibraryAlbumEditor keeps the album name, an ordered list of selected track URIs and a
 * search query in state, and writes through LibraryExtras only when save or delete is pressed.
 * Both a successful save and a successful delete call onSaved with the "albums" tab, while
 * failures stay inside the dialog as an error line.
 */
package io.github.lordezo.pandora

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * One album row in two layouts. STANDARD is the browse row (artwork + name + artist +
 * track count, tap opens the album). DETAILS is the dense row (56dp artwork + one-line
 * name + total count) with an explicit play button for the whole album.
 */
@Composable
internal fun LibraryAlbumTile(
    album: MusicAlbum,
    dark: Boolean,
    backdrop: LibraryBackdrop,
    layout: LibraryLayout? = LibraryLayout.STANDARD,
    onPlay: () -> Unit = {},
    onOpen: () -> Unit,
) {
    // Any layout other than DETAILS, including null, produces the STANDARD row.
    val details = layout == LibraryLayout.DETAILS
    // Artwork is keyed on the album's first track, which is null for an empty album; while
    // artwork.value is null the tile draws the fallback glyph instead of an image.
    val artwork = rememberLibraryArtwork(album.tracks.firstOrNull(), album.id)
    // Tint the card from the artwork's thumbnail colour.
    val palette = remember(artwork.value, dark) {
        // With no bitmap the palette gets a null colour, and because the key includes
        // artwork.value the palette is recomputed once a bitmap arrives or the theme flips.
        libraryPalette(artwork.value?.let(::libraryThumbnailColor), dark)
    }
    Surface(
        modifier = Modifier.fillMaxWidth().libraryCardGlass(palette, backdrop),
        shape = RoundedCornerShape(16.dp),
        // Transparent surface: libraryCardGlass supplies the fill.
        onClick = onOpen,
        color = Color.Transparent,
        contentColor = palette.content,
    ) {
        Row(
            modifier = Modifier.padding(if (details) 8.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The artwork box is 56dp in DETAILS and 72dp otherwise, and the clip rounds the
            // corners of the cropped image.
            Box(
                modifier = Modifier
                    .size(if (details) 56.dp else 72.dp)
                    .clip(RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) {
                val bitmap = artwork.value
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = null, // decorative; the name text carries meaning
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // Placeholder shown while there is no bitmap.
                    Text("♫")
                }
            }
            // weight(1f) gives the text column the remaining width, so the artwork box and
            // trailing control keep their fixed size and long names ellipsize.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    album.name,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = if (details) 1 else 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The artist line is omitted from the dense DETAILS row.
                if (!details && album.artist.isNotBlank()) {
                    Text(
                        album.artist,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                val count = album.tracks.size
                // For 12 tracks this reads "トータル 12 曲" in DETAILS and "12曲" otherwise.
                Text(
                    if (details) "トータル $count 曲" else "${count}曲",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The play button handles its own tap, so pressing it calls onPlay rather than the
            // card's onOpen; it is disabled when the album has no tracks.
            if (details) {
                // One tap plays the whole album.
                IconButton(
                    enabled = album.tracks.isNotEmpty(),
                    // Tells accessibility services which album the button plays.
                    modifier = Modifier.semantics(mergeDescendants = false) {
                        contentDescription = "${album.name}を再生"
                    },
                    onClick = onPlay,
                ) { LibraryAlbumTilePlayGlyph(palette)() }
            } else {
                // STANDARD rows show only a chevron, since the whole card is the tap target.
                Text("›")
            }
        }
    }
}

/**
 * Create ("アルバムを追加") and edit album: a name field plus the library's tracks as a
 * searchable list — tapping a track toggles membership, and selected tracks show their
 * position in the album.
 */
@Composable
fun LibraryAlbumEditor(
    entries: List<LibraryEntry>,
    existing: UserPlaylist?,
    onSaved: (tab: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Candidate tracks are rebuilt only when entries changes, not on every keystroke of the search
    // field.
    val tracks = remember(entries) { albumTracks(entries) }
    // Starts from the existing album's name when editing, empty when creating.
    var name by rememberSaveable { mutableStateOf(existing?.name ?: "") }
    // The list order is the play order; it starts as a new ArrayList copied from existing.uris, so
    // the editor works on its own list.
    var uris by rememberSaveable { mutableStateOf(ArrayList(existing?.uris ?: emptyList<String>())) }
    var query by rememberSaveable { mutableStateOf("") }
    // Unlike the other fields this uses plain remember, so a pending error message is not restored
    // after the dialog is recreated.
    var error by remember { mutableStateOf("") }
    // Whether the delete confirmation is showing.
    var confirmDeleteAlbum by rememberSaveable { mutableStateOf(false) }
    // Each toggle assigns a fresh ArrayList so the state sees a new value; adding appends to the
    // end, and removing shifts later positions, so with A, B, C selected, toggling B leaves A, C
    // and C's badge changes from 3 to 2.
    fun toggle(uri: String) {
        uris = ArrayList(if (uri in uris) uris - uri else uris + uri)
    }
    // Matching is case-insensitive on title or artist; an empty query keeps every track, because
    // every string contains the empty string.
    val shown = tracks.filter { it.title.contains(query, true) || it.artist.contains(query, true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (existing == null) "アルバムを追加" else "アルバムを編集") },
        text = {
            Column {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it; error = "" },
                    singleLine = true,
                    label = { Text("アルバム名") },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                Text("選択中 ${uris.size}曲 — タップで追加/削除。リスト順で再生されます。",
                    style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    singleLine = true,
                    label = { Text("検索") },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    items(shown) { item ->
                        val uri = item.uri
                        // indexOf is -1 for unselected tracks, which show "+"; selected tracks
                        // show their 1-based position, so the first one picked shows "1".
                        val number = uris.indexOf(uri)
                        ListItem(
                            modifier = Modifier.clickable { toggle(uri) },
                            headlineContent = { Text(item.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                            supportingContent = { Text(item.artist, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                            trailingContent = {
                                Text(if (number >= 0) (number + 1).toString() else "+")
                            },
                        )
                    }
                }
                // Set only by a failed save or delete, and cleared as soon as the name is edited.
                if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                // Deletion is offered only when editing an album that already exists.
                if (existing != null) {
                    TextButton(onClick = { confirmDeleteAlbum = true }) {
                        Text("削除", color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = name.isNotBlank() && uris.isNotEmpty(),
                onClick = {
                    runCatching {
                        // The confirm button is enabled only with a non-blank name and at least
                        // one track; a new album is created from name and uris, while an existing
                        // one has its name and track list saved under its id. Any exception keeps
                        // the dialog open with an error, and success passes "albums" to onSaved.
                        if (existing == null) LibraryExtras.createAlbum(name, uris)
                        else LibraryExtras.saveAlbum(existing.id, name, uris)
                    }
                        .onSuccess { onSaved("albums") }
                        .onFailure { error = "アルバムを保存できません。" }
                },
            ) { Text("保存") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("キャンセル") }
        },
    )
    // Checking existing again lets the lambdas below read existing.id without a null check; the
    // confirmation always closes after the delete attempt, and on failure the error shows in the
    // editor underneath.
    if (confirmDeleteAlbum && existing != null) {
        // A second dialog over the editor; dismissing it only cancels the delete and
        // leaves the editor open.
        AlertDialog(
            onDismissRequest = { confirmDeleteAlbum = false },
            title = { Text("このアルバムを削除しますか？") },
            text = { Text("アルバム定義を削除します。音声ファイルは削除されません。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        runCatching { LibraryExtras.deleteAlbum(existing.id) }
                            .onSuccess { onSaved("albums") }
                            .onFailure { error = "削除できませんでした。" }
                        confirmDeleteAlbum = false
                    },
                ) { Text("削除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDeleteAlbum = false }) { Text("キャンセル") }
            },
        )
    }
}
