/*
 * Calls UpdateRelaunch.onPackageReplaced with the receiving context when this app's own package
 * has been replaced. A broadcast with any other action is ignored.
 */
package io.github.lordezo.pandora

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Hands the package-replaced broadcast to UpdateRelaunch. */
class UpdateRelaunchReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) UpdateRelaunch.onPackageReplaced(context)
    }
}
