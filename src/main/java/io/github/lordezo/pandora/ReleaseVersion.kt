/*
 * Parses release tags into comparable versions and picks the newest installable release for the
 * current version. newestRelease filters candidates by channel and version and matches the full
 * APK by its exact name and URL. It attaches a delta only when validApkDelta accepts it.
 */
package io.github.lordezo.pandora

internal data class ReleaseVersion(val major: Int, val minor: Int, val patch: Int, val beta: Int? = null) : Comparable<ReleaseVersion> {
    // A stable release sorts after every beta of the same version.
    override fun compareTo(other: ReleaseVersion) = compareValuesBy(this, other, ReleaseVersion::major, ReleaseVersion::minor, ReleaseVersion::patch, { it.beta ?: Int.MAX_VALUE })

    companion object {
        // The leading v is optional, and nine digits at most keeps toInt in range. For example,
        // "v1.2.3-beta.4" gives 1.2.3 beta 4, while "1.2" gives null.
        fun parse(value: String): ReleaseVersion? = Regex("""v?(\d{1,9})\.(\d{1,9})\.(\d{1,9})(?:-beta\.(\d{1,9}))?""").matchEntire(value)?.let {
            ReleaseVersion(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3].toInt(), it.groupValues[4].toIntOrNull())
        }
    }
}

internal const val RELEASES_URL = "https://github.com/example-dev/youtube-pandora-android/releases"

/**
 * With target 1.2.0 and base 1.1.0, the name ends in -v1.2.0-from-v1.1.0.pdelta.gz.
 */
internal fun deltaAssetName(target: String, base: String) = "YoutubePandora-Android-v$target-from-v$base.pdelta.gz"

/**
 * Both versions must parse and differ, and the full size must be within the limit. The delta must
 * be strictly smaller, both digests must be sha256 hex, and the URL must be the exact expected
 * download path.
 */
internal fun validApkDelta(delta: ApkDeltaRelease, target: String, size: Long, digest: String) =
    ReleaseVersion.parse(delta.baseVersion) != null &&
        ReleaseVersion.parse(target) != null &&
        delta.baseVersion != target &&
        size in 1..MAX_DELTA_APK_BYTES &&
        delta.size in 1..<size &&
        Regex("sha256:[a-fA-F0-9]{64}").matches(digest) &&
        Regex("sha256:[a-fA-F0-9]{64}").matches(delta.digest) &&
        delta.url == "$RELEASES_URL/download/v$target/${deltaAssetName(target, delta.baseVersion)}"

/**
 * Stable 0.3.0 qualifies, but 0.3.5-beta.2 does not, because betas need 0.4.0-beta.1 or later.
 */
internal fun unifiedRelease(version: ReleaseVersion) = if (version.beta == null) version >= ReleaseVersion(0, 3, 0) else version >= ReleaseVersion(0, 4, 0, 1)

internal fun newestRelease(releases: List<ReleaseCandidate>, current: String, beta: Boolean = false, offer: Boolean = false, unifiedOnly: Boolean = false): AppRelease? {
    // An unparsable current version throws here.
    val currentVersion = requireNotNull(ReleaseVersion.parse(current))
    return releases.mapNotNull { release ->
        val version = ReleaseVersion.parse(release.tag)
        // Drafts, the other channel and older versions are dropped, and the current version itself
        // survives only when offer is set.
        if (
            version == null || unifiedOnly && !unifiedRelease(version) || release.draft ||
            (version.beta != null) != beta || !offer && version <= currentVersion || version < currentVersion
        ) return@mapNotNull null
        val name = "YoutubePandora-Android-v${release.tag.removePrefix("v")}.apk"
        val url = "$RELEASES_URL/download/${release.tag}/$name"
        val apk = release.assets.find { it.name == name && it.uploaded && it.url == url } ?: return@mapNotNull null
        // A missing or rejected delta stays null, so only the full APK is offered.
        val delta = release.assets.find { it.name == deltaAssetName(release.tag.removePrefix("v"), current) && it.uploaded }?.let {
            ApkDeltaRelease(current, it.url, it.size, it.digest).takeIf { asset -> validApkDelta(asset, release.tag.removePrefix("v"), apk.size, apk.digest) }
        }
        version to AppRelease(
            release.tag.removePrefix("v"),
            "$RELEASES_URL/tag/${release.tag}",
            url,
            release.notes.ifBlank { "更新内容はリリースページをご確認ください。" }.take(3_000),
            release.preview,
            apk.size,
            apk.digest,
            delta
        )
    }.maxByOrNull { it.first }?.second
}
