/*
 * Keeps one update relaunch request as JSON under a single SharedPreferences key: arm stores it,
 * read parses it, and consume reads it and then clears it.
 */
package io.github.lordezo.pandora

import android.content.SharedPreferences

internal class UpdateRelaunchStore(
    private val data: SharedPreferences,
) {
    fun read(): UpdateRelaunchRequest? = parseUpdateRelaunch(data.getString(KEY_REQUEST, null))

    fun arm(request: UpdateRelaunchRequest) {
        check(data.edit().putString(KEY_REQUEST, request.json()).commit()) {
            "更新後の起動設定を保存できませんでした。もう一度お試しください。"
        }
    }

    fun clear() {
        check(data.edit().remove(KEY_REQUEST).commit()) {
            "更新後の起動設定を解除できませんでした。"
        }
    }

    fun consume(version: String, code: Int, now: Long): Boolean {
        val record = read()
        // The request is cleared before its eligibility is checked, so it is spent even when
        // ineligible, and a failed commit makes check throw.
        clear()
        return record?.eligible(version, code, now) == true
    }

    private companion object {
        const val KEY_REQUEST = "request"
    }
}
