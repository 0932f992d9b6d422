/*
 * Serializable Payload subtype with one start flag, identified by serial name "ring" when encoded
 * polymorphically.
 */
package md.where.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("ring") data class Ring(val start: Boolean) : Payload
