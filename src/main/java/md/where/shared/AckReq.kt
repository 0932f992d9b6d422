/*
 * Serializable data class that wraps a list of string ids for kotlinx.serialization encoding.
 */
package md.where.shared

import kotlinx.serialization.Serializable

@Serializable data class AckReq(val ids: List<String>)
