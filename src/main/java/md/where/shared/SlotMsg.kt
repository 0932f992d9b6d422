/*
 * A serializable record holding sender, blob text, and the Long fields at and expires.
 */
package md.where.shared

import kotlinx.serialization.Serializable

@Serializable
data class SlotMsg(
    val from: String,
    val blob: String,
    val at: Long,
    val expires: Long,
)
