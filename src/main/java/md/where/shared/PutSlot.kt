package md.where.shared

import kotlinx.serialization.Serializable

/** A blob to store, with its time-to-live. */
@Serializable
data class PutSlot(val blob: String, val ttl: Int)
