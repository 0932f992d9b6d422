/*
 * Wraps a list of OutMsg values in one serializable request body.
 */
package md.where.shared

import kotlinx.serialization.Serializable

@Serializable
data class SendReq(val messages: List<OutMsg>)
