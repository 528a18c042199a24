// Stand-in for the device's process and native runtime, for the Robolectric host: the app is given
// this JVM's own pid and uid (so Engine's pause and cancel, which walk /proc from myPid(), stop only
// this JVM's child processes), and applicationInfo.nativeLibraryDir points at a folder holding the
// stubs/native scripts (libpython.so, libffmpeg.so, libffprobe.so run Debian's python3, ffmpeg and
// ffprobe) and tiny libpython.zip.so / libffmpeg.zip.so for youtubedl-android to unpack at init.
// Robolectric runs each test as a fresh install in the same JVM, where a device would start a new
// process: youtubedl-android's once-per-process init is cleared so that it sets up this install.
package io.github.lordezo.pandora.host

import android.content.Context
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object DeviceHost {
    fun start(context: Context = RuntimeEnvironment.getApplication()) {
        val pid = ProcessHandle.current().pid().toInt()
        val uid = File("/proc/self/status").readLines().first { it.startsWith("Uid:") }.split(Regex("\\s+"))[1].toInt()
        ShadowProcess.setPid(pid)
        ShadowProcess.setUid(uid)
        check(android.os.Process.myPid() == pid && android.os.Process.myUid() == uid) { "the app must see this JVM's pid and uid" }
        val native = File(context.filesDir.parentFile, "lib").apply { mkdirs() }
        File("stubs/native").listFiles()!!.forEach { it.copyTo(File(native, it.name), true).setExecutable(true) }
        listOf("libpython.zip.so", "libffmpeg.zip.so").forEach { name ->
            ZipOutputStream(File(native, name).outputStream()).use { it.putNextEntry(ZipEntry("usr/lib/")) }
        }
        context.applicationInfo.nativeLibraryDir = native.absolutePath
        listOf(YoutubeDL::class.java, FFmpeg::class.java).forEach { it.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false) }
    }
}
