package md.where.shared

import kotlinx.serialization.Serializable

/** Authentication result: account, device, token and display name. */
@Serializable
data class AuthResp(
    val accountId: String,
    val deviceId: String,
    val token: String,
    val displayName: String,
)
