/*
 * The host's start command: the device's part only. Robolectric creates the real PandoraApp and
 * launches an activity the way the launcher or a share would, lets the main looper run, draws the
 * screen into target/start-<Activity>.png and prints the texts on it.
 *   mvn -B -q test -Dtest=Start [-Dactivity=LibraryActivity] [-Dshare="text with links"] [-Ddata=uri]
 * With -Dactivity=PlayerActivity, -Ddata is a local file (file:///...) that the player plays.
 */
package io.github.lordezo.pandora.host

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.media3.session.MediaLibraryService
import io.github.lordezo.pandora.PlaybackService
import io.github.lordezo.pandora.ScreenNodes
import io.github.lordezo.pandora.saved
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class Start {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        val name = System.getProperty("activity", "MainActivity")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName("io.github.lordezo.pandora.$name") as Class<out Activity>
        val intent = Intent(app, type)
        System.getProperty("share")?.let { intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it) }
        System.getProperty("data")?.let { intent.data = Uri.parse(it) }
        // The player opens a library item by its "uri" extra: the device holds the -Ddata file in its
        // Downloads, where the app saves music, as the tests' saved() leaves a finished download.
        if (name == "PlayerActivity") intent.data?.let { file ->
            MediaStoreStandIn.register()
            val bytes = app.contentResolver.openInputStream(file)!!.use { it.readBytes() }
            intent.putExtra("uri", saved(file.lastPathSegment!!, bytes = bytes).toString()); bindPlayback()
        }
        // The library reads the device's Downloads and its mini player binds to PlaybackService.
        if (name == "LibraryActivity") { MediaStoreStandIn.register(); bindPlayback() }
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
        val root = activity.window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File("target/start-$name.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name started; picture: $file")
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        ScreenNodes.texts(activity).forEach { println("text: $it") }
    }
}

/** The system creates PlaybackService and binds in-process controllers (the player's, the library's) to it. */
fun bindPlayback(): PlaybackService {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(PlaybackService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java),
        service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)))
    return service
}
