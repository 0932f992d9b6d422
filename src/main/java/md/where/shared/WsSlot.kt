/*
 * Wraps one SlotMsg as a WsFrame, serialized under the name "slot".
 */
package md.where.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("slot")
data class WsSlot(val slot: SlotMsg) : WsFrame
