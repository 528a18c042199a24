/*
 * A delete either finished, or needs user consent, with a retry flag.
 */
package io.github.lordezo.pandora

import android.content.IntentSender

sealed interface LibraryDeleteResult {
    data object Deleted : LibraryDeleteResult
    data class Consent(val sender: IntentSender, val retry: Boolean) : LibraryDeleteResult
}
