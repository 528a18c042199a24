/*
 * Prepares, without starting, a process for an executable from the app's native library directory,
 * with library, temp, home and search paths set to app-owned directories.
 */
package io.github.lordezo.pandora

import android.content.Context
import java.io.File

object NativeRuntime {
    fun command(context: Context, binary: String, args: List<String>): ProcessBuilder {
        val packages = File(context.noBackupFilesDir, "youtubedl-android/packages")
        val nativeLibs = context.applicationInfo.nativeLibraryDir

        // Stderr is merged into stdout, so callers read all output from one stream.
        return ProcessBuilder(listOf(File(nativeLibs, binary).absolutePath) + args)
            .redirectErrorStream(true)
            .apply {
                // Library directories of the python and ffmpeg packages
                environment()["LD_LIBRARY_PATH"] = listOf("python", "ffmpeg")
                    .joinToString(":") { File(packages, "$it/usr/lib").absolutePath }
                environment()["TMPDIR"] = context.cacheDir.absolutePath
                environment()["HOME"] = context.filesDir.absolutePath
                // Appended, so system directories are still searched first.
                environment()["PATH"] = (System.getenv("PATH") ?: "") + ":$nativeLibs"
            }
    }
}
