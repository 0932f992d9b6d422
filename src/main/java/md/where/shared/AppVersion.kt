package md.where.shared

import kotlinx.serialization.Serializable

/**
 * Published client version.
 *
 * @param versionCode integer build version code
 * @param versionName display string
 * @param url download URL
 * @param sha256 SHA-256 digest of the download
 * @param notes optional short changelog, empty when absent
 */
@Serializable
data class AppVersion(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val sha256: String,
    val notes: String = "",
)
