/*
 * Describes a pending post-update relaunch, its JSON form, and whether the running build fulfils
 * it. parseUpdateRelaunch reads back what json writes, returning null for absent, malformed or
 * invalid data.
 */
package io.github.lordezo.pandora

import org.json.JSONObject

internal data class UpdateRelaunchRequest(
    val version: String,
    val fromCode: Int,
    val requestedAt: Long,
) {
    /**
     * Example: version "1.2" armed from code 40 counts as installed when running "1.2" with code
     * 41, but not with code 40, since fromCode must be at least 1 and below currentCode.
     */
    fun installed(currentVersion: String, currentCode: Int) =
        version == currentVersion && fromCode in 1 until currentCode

    /**
     * Also rejects requests stamped in the future or older than the relaunch window.
     */
    fun eligible(currentVersion: String, currentCode: Int, now: Long) =
        installed(currentVersion, currentCode) &&
            requestedAt > 0 && now >= requestedAt &&
            now - requestedAt <= UPDATE_RELAUNCH_WINDOW_MS

    fun json(): String = JSONObject()
        .put("version", version)
        .put("fromCode", fromCode)
        .put("requestedAt", requestedAt)
        .toString()
}

/**
 * Two hours in milliseconds: 2 × 60 × 60 × 1000 = 7_200_000.
 */
const val UPDATE_RELAUNCH_WINDOW_MS = 2L * 60 * 60 * 1000

internal fun parseUpdateRelaunch(text: String?): UpdateRelaunchRequest? = runCatching {
    // Null text returns null from the function directly; a JSON error or failed require becomes
    // null through runCatching.
    val value = JSONObject(text ?: return null)
    UpdateRelaunchRequest(
        value.getString("version"),
        value.getInt("fromCode"),
        value.getLong("requestedAt"),
    ).also { require(ReleaseVersion.parse(it.version) != null && it.fromCode > 0 && it.requestedAt > 0) }
}.getOrNull()
