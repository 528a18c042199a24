package io.github.lordezo.pandora

internal data class ReleaseVersion(val major: Int, val minor: Int, val patch: Int, val beta: Int? = null) : Comparable<ReleaseVersion> {
    // A stable release sorts after every beta of the same version.
    override fun compareTo(other: ReleaseVersion) = compareValuesBy(this, other, ReleaseVersion::major, ReleaseVersion::minor, ReleaseVersion::patch, { it.beta ?: Int.MAX_VALUE })

    companion object {
        // Each part is capped at nine digits so toInt cannot overflow; any other suffix gives
        // null.
        fun parse(value: String): ReleaseVersion? = Regex("""v?(\d{1,9})\.(\d{1,9})\.(\d{1,9})(?:-beta\.(\d{1,9}))?""").matchEntire(value)?.let {
            ReleaseVersion(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3].toInt(), it.groupValues[4].toIntOrNull())
        }
    }
}
