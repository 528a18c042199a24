/*
 * Callback that marks one library entry as pending deletion by writing it into the shared deletion
 * state.
 */
package io.github.lordezo.pandora

import androidx.compose.runtime.MutableState

internal class DeleteEntryAction(
  private val item: LibraryEntry,
  private val importingState: MutableState<Boolean>,
  private val deletionState: MutableState<LibraryEntry?>,
) : () -> Unit {
  override fun invoke() {
    // Clicks are ignored while an import is running.
    if (!importingState.value) deletionState.value = item
  }

}
