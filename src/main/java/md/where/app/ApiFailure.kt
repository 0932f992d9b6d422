/*
 * Carries the HTTP status, or 0 when unreachable, with a message.
 */
package md.where.app

class ApiFailure(val code: Int, message: String) : Exception(message)
