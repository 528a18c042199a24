package io.github.lordezo.pandora

import org.json.JSONObject

internal data class UpdateRelaunchRequest(
    val version: String,
    val fromCode: Int,
    val requestedAt: Long,
) {
    /**
     * True only when the requested version is running and the stored code is positive and lower.
     * For example, fromCode 75 with current code 76 passes.
     */
    fun installed(currentVersion: String, currentCode: Int) =
        version == currentVersion && fromCode in 1 until currentCode

    /**
     * The request must also not lie in the future and be at most 2 hours old.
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
