/*
 * Serializable enum listing the seven kinds that an Alert's required kind field can hold.
 */
package md.where.shared

import kotlinx.serialization.Serializable

@Serializable
enum class AlertKind { SOS, CHECKIN_MISSED, LAST_GASP, SAFE_ARRIVAL, HEARTBEAT, LIVE, SOS_END }
