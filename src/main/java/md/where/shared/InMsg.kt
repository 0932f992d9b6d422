/*
 * Plain serializable data record of three strings and one Long, compared by value.
 */
package md.where.shared

import kotlinx.serialization.Serializable

@Serializable
data class InMsg(
  val id: String,
  val from: String,
  val blob: String,
  val at: Long,
)
