/*
 * Serializable registration request bundling email, password, display name and one NewDevice.
 */
package md.where.shared

import kotlinx.serialization.Serializable

@Serializable data class RegisterReq(val email: String, val password: String, val displayName: String, val device: NewDevice)
