package md.where.shared

import kotlinx.serialization.Serializable

/**
 * A contact, keyed on the account and carrying every currently-known device
 * of that account.
 */
@Serializable
data class Contact(
    val accountId: String,
    val displayName: String,
    val devices: List<DeviceInfo>,
    val since: Long,
)
