/*
 * Runs once at process start: CrashDiagnostics is installed first, then each app-wide singleton is
 * initialized in order, and QueuePreviews.start is called last.
 */
package io.github.lordezo.pandora

import android.app.Application

class PandoraApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashDiagnostics.install(this)
        AppLog.init(this)
        Store.init(this)
        LibraryExtras.init(this)
        LibraryArtwork.init(this)
        SavedDownloads.init(this)
        ApkUpdates.initialize(this)
        QueuePreviews.start()
    }
}
