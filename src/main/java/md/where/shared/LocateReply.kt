/*
 * Serializable reply to a locate request, tied to it by reqId; fields defaulting to null may be
 * absent from decoded input.
 */
package md.where.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("rep")
data class LocateReply(
    val reqId: String,
    val status: ReplyStatus,
    val fix: Fix? = null,
    val applied: Int? = null,
    val battery: Int? = null,
    val info: String? = null,
) : Payload
