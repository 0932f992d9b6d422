package md.where.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An alert of the given [kind]; every other field is optional and left out of the
 * encoded form when null.
 */
@SerialName("alert")
@Serializable
data class Alert(
    val kind: AlertKind,
    val fix: Fix? = null,
    val applied: Int? = null,
    val battery: Int? = null,
    val message: String? = null,
    val until: Long? = null,
) : Payload
