package md.where.app

import kotlinx.serialization.Serializable

/** Serializable client session. */
@Serializable
data class Session(
    val token: String,
    val accountId: String,
    val deviceId: String,
    val email: String,
    val displayName: String,
)
