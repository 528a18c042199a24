/*
 * Serializes, parses and checks APK release metadata, verifies downloaded APK bytes, and decides
 * whether an installed package counts as an acceptable update. Parsing validates the version, URLs
 * and digest format before returning a release. A size of zero or an empty digest disables the
 * matching check during byte verification.
 */
package io.github.lordezo.pandora

import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Passing a null delta to put removes the key, so the output omits "delta" and parsing reads it
 * back as null.
 */
fun AppRelease.updateJson(): String = JSONObject()
    .put("version", version).put("page", pageUrl).put("url", downloadUrl).put("notes", notes)
    .put("preview", preview).put("size", size).put("digest", digest)
    .put("delta", delta?.let { JSONObject().put("base", it.baseVersion).put("url", it.url).put("size", it.size).put("digest", it.digest) })
    .toString()

/**
 * Yields null for null text, malformed JSON, missing required keys, or a release that fails
 * validation.
 */
fun parseApkRelease(text: String?) = runCatching {
    text?.let { value ->
        val root = JSONObject(value)
        val deltaSource = root.optJSONObject("delta")
        val delta = deltaSource?.let {
            ApkDeltaRelease(
                it.getString("base"), it.getString("url"), it.getLong("size"), it.getString("digest")
            )
        }
        AppRelease(
            root.getString("version"), root.getString("page"), root.getString("url"),
            root.optString("notes"), root.optBoolean("preview"),
            root.optLong("size"), root.optString("digest"), delta
        ).also { require(validApkRelease(it)) }
    }
}.getOrNull()

fun validApkRelease(release: AppRelease) = with(release) {
    // The download and page URLs must be exactly the ones built from the version, and the digest
    // may be empty, the literal "null", or sha256 with 64 hex digits.
    ReleaseVersion.parse(version) != null &&
        downloadUrl == "$RELEASES_URL/download/v$version/YoutubePandora-Android-v$version.apk" &&
        pageUrl == "$RELEASES_URL/tag/v$version" &&
        size >= 0 && (digest in listOf("", "null") || digest.matches(Regex("""sha256:[a-fA-F0-9]{64}"""))) &&
        delta?.let { validApkDelta(it, version, size, digest) } ?: true
}

fun verifyApkBytes(file: File, release: AppRelease) {
    require(file.isFile && file.length() > 0) { "APKがありません。もう一度ダウンロードしてください。" }
    // A size of zero or less, as when the JSON omits size, skips the length check.
    require(release.size <= 0 || file.length() == release.size) { "APKのサイズが一致しません。再ダウンロードしてください。" }
    if (release.digest !in listOf("", "null")) {
        require(release.digest.matches(Regex("""sha256:[a-fA-F0-9]{64}"""))) { "APKの検証情報が不正です。" }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        require(digest.digest().hexDigest().equals(release.digest.substringAfter(':'), true)) {
            "APKの検証に失敗しました。再ダウンロードしてください。"
        }
    }
}

/**
 * Accepts only the same package and version name, a version code not below the installed one, and
 * a non-empty signer set equal to the installed set.
 */
fun compatibleUpdate(
    packageName: String, expectedPackage: String, version: String?, expectedVersion: String,
    code: Long, installedCode: Long, signers: Set<String>, installedSigners: Set<String>,
) = packageName == expectedPackage && version == expectedVersion && code >= installedCode &&
    signers.isNotEmpty() && signers == installedSigners

/**
 * Equal versions pass, while an unparsable version on either side returns false.
 */
fun apkVersionCanUpdate(target: String, current: String): Boolean {
    val targetVersion = ReleaseVersion.parse(target) ?: return false
    val currentVersion = ReleaseVersion.parse(current) ?: return false
    return targetVersion >= currentVersion
}

/**
 * True when the recorded code is below the current code and the target version is not newer than
 * the current version.
 */
fun installedApkUpdate(
    target: String,
    fromCode: Int,
    currentVersion: String,
    currentCode: Int,
): Boolean {
    val targetVersion = ReleaseVersion.parse(target) ?: return false
    val current = ReleaseVersion.parse(currentVersion) ?: return false
    return fromCode < currentCode && targetVersion <= current
}
