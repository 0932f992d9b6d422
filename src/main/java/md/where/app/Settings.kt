/*
 * Serializable user settings; the ask timeout defaults to five minutes.
 */
package md.where.app

import kotlinx.serialization.Serializable

@Serializable
data class Settings(
    val askTimeoutMin: Int = 5,
)
