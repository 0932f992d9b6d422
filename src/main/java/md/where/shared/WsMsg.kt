/*
 * Wraps one InMsg as a WsFrame, serialized under the name "msg".
 */
package md.where.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("msg")
data class WsMsg(val msg: InMsg) : WsFrame
