/*
 * Serializable login body carrying email and password credentials plus a NewDevice value.
 */
package md.where.shared

import kotlinx.serialization.Serializable

@Serializable
data class LoginReq(val email: String, val password: String, val device: NewDevice)
