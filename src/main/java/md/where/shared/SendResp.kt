/*
 * A serializable reply with an accepted count and a rejected string list, which defaults to empty
 * when absent.
 */
package md.where.shared

import kotlinx.serialization.Serializable

@Serializable
data class SendResp(
    val accepted: Int,
    val rejected: List<String> = emptyList(),
)
