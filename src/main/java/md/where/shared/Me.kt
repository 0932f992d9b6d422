/*
 * Serializable record of an account's id, email, display name and its list of DeviceInfo entries.
 */
package md.where.shared

import kotlinx.serialization.Serializable

@Serializable
data class Me(
    val accountId: String,
    val email: String,
    val displayName: String,
    val devices: List<DeviceInfo>,
)
