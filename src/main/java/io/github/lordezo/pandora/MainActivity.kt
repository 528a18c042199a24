/*
 * Hosts the Compose screen and turns incoming intents into screen flags or queued downloads. Two
 * observable flags are set by acceptShare, kept across recreation in the saved-state bundle, and
 * cleared by callbacks passed to PandoraScreen. Lifecycle callbacks forward to BubbleRuntime and
 * UpdateRelaunch.
 */
package io.github.lordezo.pandora

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    private var artworkRequested by mutableStateOf(false)
    private var rangeRequested by mutableStateOf(false)
    /**
     * The launch intent is handled only when there is no saved state, so recreating the activity
     * does not re-add a share or re-raise a flag the user already cleared.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); enableEdgeToEdge(); artworkRequested = savedInstanceState?.getBoolean("artworkRequested") ?: false; rangeRequested = savedInstanceState?.getBoolean("rangeRequested") ?: false; if (savedInstanceState == null) acceptShare(intent); setContent { PandoraScreen(artworkRequested, { artworkRequested = false }, rangeRequested, { rangeRequested = false }) } }
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); acceptShare(intent) }
    override fun onSaveInstanceState(outState: Bundle) { outState.putBoolean("artworkRequested", artworkRequested); outState.putBoolean("rangeRequested", rangeRequested); super.onSaveInstanceState(outState) }
    override fun onStart() { super.onStart(); BubbleRuntime.enter(this) }
    override fun onResume() { super.onResume(); UpdateRelaunch.onAppVisible(this); BubbleRuntime.sync(this) }
    override fun onStop() { super.onStop(); BubbleRuntime.leave(this) }
    /**
     * A share with no text becomes an empty string. The toast reports the count when at least one
     * URL was added, and otherwise shows a nothing-new message.
     */
    private fun acceptShare(intent: Intent?) { if (intent?.action == OPEN_ARTWORK) artworkRequested = true; if (intent?.action == OPEN_SAVE_RANGE) rangeRequested = true; if (intent?.action != Intent.ACTION_SEND) return; val added = Store.receiveShare(intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()); Toast.makeText(this, if (added > 0) "$added 件をDLキューに追加しました。" else "追加できる新しいURLはありません。", Toast.LENGTH_LONG).show() }
}
