/*
 * Payload subtype with serial name "req" as its polymorphic type tag; omitted note and pin decode
 * as null.
 */
package md.where.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("req")
data class LocateRequest(
    val reqId: String,
    val want: Int,
    val note: String? = null,
    val pin: String? = null,
) : Payload
