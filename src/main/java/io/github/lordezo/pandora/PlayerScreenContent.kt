/*
 * Renders the player screen from state read on PlayerActivity. Audio outside picture-in-picture
 * goes to MusicPlayerScreen and returns early. Everything else gets a black column with a glass
 * toolbar, a title and an error line above a Media3 PlayerView. The toolbar, title and inline
 * error show only when the screen is neither in PiP nor fullscreen, and fullscreen shows only the
 * error. The PlayerView is built once and stored on activity.playerView, rebound to the controller
 * on each update and detached on release.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

/**
 * Player screen.
 *
 * Music uses [MusicPlayerScreen].
 * Video uses a Media3 [PlayerView] with glass controls above it.
 */
@UnstableApi
class PlayerScreenContent(private val activity: PlayerActivity) {
  @Composable
  fun Content() {
    // The update prompt appears only on the normal screen, outside PiP and fullscreen, and only
    // while there is no error.
    UpdatePrompt(!activity.inPip && !activity.videoFullscreen && activity.error.isBlank())

    // Audio in PiP skips this branch and uses the video layout below, because the condition
    // requires not being in PiP.
    if (!activity.video && !activity.inPip) {
      // onStop stops the controller and clears its queue before closing. With a null controller it
      // only closes the screen.
      MusicPlayerScreen(
        player = activity.controller,
        title = activity.title,
        artworkBitmap = activity.artwork,
        artworkPrimaryColor = activity.artworkColor,
        error = activity.error,
        onBack = { activity.closePlayerScreen() },
        onStop = {
          activity.controller?.stop()
          activity.controller?.clearMediaItems()
          activity.closePlayerScreen()
        },
      )
      return
    }

    // Safe drawing insets apply only in normal mode, so PiP and fullscreen video fill the whole
    // window.
    Column(
      Modifier
        .fillMaxSize()
        .background(Color.Black)
        .then(if (!activity.inPip && !activity.videoFullscreen) Modifier.safeDrawingPadding() else Modifier),
      Arrangement.Top,
      Alignment.Start,
    ) {
      if (!activity.inPip && !activity.videoFullscreen) {
        Row(
          Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.Top,
        ) {
          PlaybackColorGlass(activity.artworkColor) {
            PlayerActivityCloseButton(activity).run { invoke() }
          }

          // The PiP button shows only for video, and only when the activity reports PiP support.
          if (activity.video && activity.supportsPip) {
            PlaybackColorGlass(activity.artworkColor) {
              PlayerActivityPipButton(activity).run { invoke() }
            }
          }

          // The weighted spacer pushes the beta menu and the stop button to the end of the row.
          Spacer(Modifier.weight(1f))
          PlaybackBetaMenu(activity.controller)

          PlaybackColorGlass(activity.artworkColor) {
            PlayerActivityStopButton(activity).run { invoke() }
          }
        }

        PlaybackColorGlass(
          color = activity.artworkColor,
          modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
        ) {
          PlayerActivityTitleText(activity).run { invoke() }
        }

        if (activity.error.isNotBlank()) {
          Text(
            activity.error,
            Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.error,
          )
        }
      }

      // The header block above is skipped in fullscreen, so the error is shown here instead. The
      // two error texts never show together, because one needs fullscreen and the other needs it
      // off.
      if (activity.videoFullscreen && activity.error.isNotBlank()) {
        Text(
          activity.error,
          Modifier.padding(16.dp),
          color = MaterialTheme.colorScheme.error,
        )
      }

      // The factory runs once per view. The update block runs on recomposition and reapplies the
      // player and controller visibility. keepScreenOn is true only while video is playing.
      AndroidView(
        { ctx ->
          PlayerView(ctx).apply {
            player = activity.controller
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
            setShowNextButton(true)
            setShowPreviousButton(true)
            stylePlaybackControls(this, activity.artworkColor)
            // Every layout change of the view calls updatePip.
            addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
              activity.updatePip()
            }
            // onRelease clears this reference only while it still points to this view, so a newer
            // view stays registered.
            activity.playerView = this
          }
        },
        Modifier
          .weight(1f)
          .fillMaxWidth(),
        update = { view ->
          view.player = activity.controller
          view.keepScreenOn = activity.video && activity.controller?.isPlaying == true
          view.useController = !activity.inPip
          if (activity.inPip) view.hideController()
        },
        onRelease = { view ->
          view.player = null
          if (activity.playerView === view) activity.playerView = null
        },
      )
    }
  }
}
