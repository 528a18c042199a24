/*
 * Runs a batch deletion as one shared StateFlow: start stores the entries, then advance deletes
 * them in turn until the batch is finished or a deletion asks for consent. consentResult answers
 * that request, records the outcome and resumes advance. dismiss clears a finished batch so start
 * can run again.
 */
package io.github.lordezo.pandora

import android.app.Application
import android.content.Context
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Deletes library entries one at a time and surfaces one consent request at a time. */
object LibraryBatchDeletion {
    private lateinit var context: Application
    val state = MutableStateFlow<BatchDeletionState?>(null)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun start(context: Context, entries: List<LibraryEntry>) {
        // Throws while any batch is held, including a finished one not yet dismissed.
        check(state.value == null)
        this.context = context.applicationContext as Application
        // Entries with the same uri collapse to the first, so three entries with two sharing a uri
        // give a two-entry batch.
        state.value = BatchDeletionState("${UUID.randomUUID()}", entries.distinctBy { it.uri })
        scope.launch { advance() }
    }

    private suspend fun advance() {
        while (true) {
            val current = state.value ?: break
            // A pending consent pauses the loop until consentResult resumes it.
            if (current.finished || current.consent != null)
                break
            val entry = current.entries[current.index]
            try {
                when (val result = LibraryDeletion.delete(context, entry)) {
                    LibraryDeleteResult.Deleted -> complete(deleted = true)
                    is LibraryDeleteResult.Consent -> {
                        state.value = current.copy(consent = result)
                        break
                    }
                }
            } catch (e: Exception) {
                // A thrown deletion is recorded as not deleted and the loop moves on.
                AppLog.error("一括削除", e)
                complete(deleted = false)
            }
        }
    }

    private fun complete(deleted: Boolean) {
        val current = state.value ?: return
        state.value = current.completed(deleted)
    }

    fun consentResult(approved: Boolean) {
        val current = state.value ?: return
        val pending = current.consent ?: return
        // Stops a second answer from launching another coroutine for the same request.
        if (current.responding)
            return
        state.value = current.copy(responding = true)
        scope.launch {
            val success = try {
                if (!approved) false else {
                    val entry = current.entries[current.index]
                    // Any result other than Deleted makes check throw, which is logged and counted
                    // as a failure.
                    if (pending.retry) check(LibraryDeletion.delete(context, entry, false) == LibraryDeleteResult.Deleted)
                    else LibraryDeletion.finish(context, entry)
                    true
                }
            } catch (e: Exception) {
                AppLog.error("一括削除の許可", e)
                false
            }
            // The outcome is recorded before advance resumes the loop.
            complete(success)
            advance()
        }
    }

    /** Clears the batch state once it has finished. */
    fun dismiss() {
        val current = state.value ?: return
        // A batch still running is left in place.
        if (current.finished)
            state.value = null
    }
}
