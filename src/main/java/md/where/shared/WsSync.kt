/*
 * A WsFrame carrying one string field, serialized under the name "sync".
 */
package md.where.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("sync")
data class WsSync(val what: String) : WsFrame
