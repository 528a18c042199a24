/*
 * Reopens the app after an update, using a request kept in private shared preferences. arm stores
 * the target version with this build's code and the current time; onPackageReplaced, running in
 * the new build, consumes a matching request, posts a completion notification and starts the main
 * activity. onAppVisible removes that notification and clears a request once its version is
 * installed. Each entry point wraps its work in runCatching and logs failures instead of throwing.
 */
package io.github.lordezo.pandora

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

internal object UpdateRelaunch {
    private const val CHANNEL = "app_updates"
    /**
     * Serves both as notification id and PendingIntent request code, so notify and the cancel in
     * onAppVisible target the same notification.
     */
    private const val NOTIFICATION = 9401

    private fun store(context: Context) =
        UpdateRelaunchStore(context.getSharedPreferences("update_relaunch", Context.MODE_PRIVATE))

    /**
     * The stored code is this build's, the build the update starts from. Only a later build with the matching
     * version consumes it.
     */
    fun arm(context: Context, version: String) {
        store(context).arm(
            UpdateRelaunchRequest(version, BuildConfig.VERSION_CODE, System.currentTimeMillis()),
        )
    }

    fun cancel(context: Context) {
        runCatching { store(context).clear() }.onFailure {
            AppLog.error("更新後の起動", it)
        }
    }

    /**
     * NEW_TASK allows starting from a non-activity context; CLEAR_TOP with SINGLE_TOP reuses a
     * running MainActivity instead of stacking another.
     */
    fun launchIntent(context: Context): Intent =
        Intent(context, MainActivity::class.java)
            .setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )

    fun openApp(context: Context) = context.startActivity(launchIntent(context))

    fun onPackageReplaced(context: Context) {
        val consumed = runCatching {
            // consume decides whether the relaunch proceeds; a thrown error counts as false, so
            // nothing is shown or opened.
            store(context).consume(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, System.currentTimeMillis())
        }.onFailure { AppLog.error("更新後の起動", it) }.getOrDefault(false)
        if (consumed) {
            // Notification and launch are wrapped separately, so a failing notification does not
            // stop the attempt to open the app.
            runCatching { notifyCompleted(context) }.onFailure { AppLog.error("更新完了通知", it) }
            runCatching { openApp(context) }
                .onSuccess {
                    AppLog.info("更新後の起動", "更新完了後の画面表示を要求しました。端末が制限する場合は通知から開けます。")
                }
                .onFailure { AppLog.error("更新後の起動", it) }
        }
    }

    fun onAppVisible(context: Context) {
        runCatching {
            context.getSystemService(NotificationManager::class.java)!!.cancel(NOTIFICATION)
            val store = store(context)
            // A stored request is cleared only when installed says the running build matches it; a
            // request armed for a build not yet installed stays.
            store.read()?.let { request ->
                if (request.installed(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)) store.clear()
            }
        }.onFailure { AppLog.error("更新完了通知の整理", it) }
    }

    private fun notifyCompleted(context: Context) {
        // From Android 13, posting needs POST_NOTIFICATIONS; without it the method only logs and
        // returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            AppLog.info("更新完了通知", "通知が許可されていません。自動で開かない場合はホーム画面から開いてください。")
            return
        }
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Creating a channel with an existing id does not add a second one, so this runs safely on
        // every completion.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "アプリの更新", NotificationManager.IMPORTANCE_DEFAULT),
        )
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12; FLAG_UPDATE_CURRENT
        // replaces the extras of an existing intent with the same request code.
        val pending = PendingIntent.getActivity(
            context,
            NOTIFICATION,
            launchIntent(context),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        manager.notify(
            NOTIFICATION,
            NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_pandora)
                .setContentTitle("更新が完了しました")
                .setContentText("Youtube Pandora! 0.4.36 を開く")
                .setContentIntent(pending)
                .addAction(0, "アプリを開く", pending)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build(),
        )
    }
}
