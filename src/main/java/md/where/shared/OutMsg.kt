package md.where.shared

import kotlinx.serialization.Serializable

/** An outbound message blob addressed to [to]. */
@Serializable
data class OutMsg(val to: String, val blob: String, val ttl: Int = 300)
