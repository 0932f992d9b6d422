/*
 * Serializable request body carrying a single new name string, nothing else.
 */
package md.where.shared

import kotlinx.serialization.Serializable

@Serializable data class Rename(val name: String)
