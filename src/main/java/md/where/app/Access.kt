/*
 * Serializable value pairing a nullable precision with an instant flag.
 */
package md.where.app

import kotlinx.serialization.Serializable

/**
 * Input missing the instant field decodes with instant set to true.
 */
@Serializable
data class Access(
    val precision: Int?,
    val instant: Boolean = true,
)
