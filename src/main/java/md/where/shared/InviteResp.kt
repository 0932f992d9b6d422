/*
 * Serializable record of an invite's code, link, and expiry timestamp.
 */
package md.where.shared

import kotlinx.serialization.Serializable

@Serializable
data class InviteResp(
    val code: String,
    val url: String,
    val expiresAt: Long,
)
