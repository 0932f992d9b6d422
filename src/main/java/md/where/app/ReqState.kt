package md.where.app

import kotlinx.serialization.Serializable

/**
 * State of a request, from the requester's side.
 */
@Serializable
enum class ReqState {
    /**
     * Serialized by name, so renaming a constant breaks stored values.
     */
    SENT,

    PENDING,

    DONE,

    DENIED,

    NO_FIX,

    NO_RESPONSE,

    FAILED,
}
