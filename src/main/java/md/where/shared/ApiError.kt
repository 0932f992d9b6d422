package md.where.shared

import kotlinx.serialization.Serializable

/** Error body carrying a single error message. */
@Serializable
data class ApiError(val error: String)
