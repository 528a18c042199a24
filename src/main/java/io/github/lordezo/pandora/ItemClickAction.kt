/*
 * Click handler for one library entry that either toggles the entry in the current selection or
 * opens it in the player. Selection mode decides which. Both branches identify the entry only by
 * its uri.
 */
package io.github.lordezo.pandora

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ItemClickAction(
  private val item: LibraryEntry,
  private val selectingState: MutableState<Boolean>,
  private val controlsExpandedState: MutableState<Boolean>,
  private val selectedState: MutableState<ArrayList<String>>,
  private val transport: LibraryPlayback,
  private val entriesState: MutableState<List<LibraryEntry>>,
  private val resumeEntryState: MutableState<LibraryEntry?>,
  private val context: Context,
  private val collectionState: MutableState<String>,
  private val sortNameState: MutableState<String>,
  private val dubbedOnlyState: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    // Selection mode is read when the click happens, not when the handler is built, so the same
    // instance changes behavior as soon as selection mode is switched.
    if (selectingState.value) {
      libraryScreenToggleSelection(controlsExpandedState, selectingState, selectedState, item.uri)
    } else {
      // Outside selection mode a click starts playback, and the collection, sort and dubbed-only
      // holders travel with the entry list.
      libraryScreenOpenPlayer(
        transport,
        entriesState,
        resumeEntryState,
        context,
        collectionState,
        sortNameState,
        dubbedOnlyState,
        item.uri,
      )
    }
  }

}
