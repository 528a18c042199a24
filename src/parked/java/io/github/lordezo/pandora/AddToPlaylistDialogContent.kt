package io.github.lordezo.pandora

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
internal fun AddToPlaylistDialogContent(
    state: MutableState<Boolean>,
    data: State<LibraryCollections>,
    uris: List<String>,
    onAdded: () -> Unit,
    error: MutableState<String>
) = Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
    modifier = Modifier.verticalScroll(rememberScrollState())
) {
    data.value.playlists.forEach { playlist ->
        val onClick: () -> Unit = remember(playlist, uris, onAdded) {
            {
                // Any exception from the add shows a message instead of escaping the click
                // handler. onAdded runs only when the add returns normally.
                runCatching {
                    LibraryExtras.add(playlist.id, uris)
                }.onSuccess { onAdded() }.onFailure {
                    error.value = "追加できませんでした。"
                }
            }
        }
        TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
            Text(text = playlist.name)
        }
    }
    val onClickCreat = remember(state) {
        {
            state.value = true
        }
    }
    TextButton(onClick = onClickCreat) {
        Text("新しいプレイリスト")
    }
    // A blank or whitespace-only message hides the error line. Nothing here clears it after a
    // later success.
    if (error.value.isNotBlank()) {
        Text(text = error.value, color = MaterialTheme.colorScheme.error)
    }
}
