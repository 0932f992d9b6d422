package md.where.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What the granter asserts about a grant they created: the granted features and
 * whether the grant is instant.
 */
@Serializable
@SerialName("grant")
data class GrantInfo(
  val grants: Map<Feature, Int?>,
  val instant: Boolean,
) : Payload
