/*
 * Sealed set of routes; Person carries an account string, Device an id.
 */
package md.where.app.ui

sealed interface Route {
    data object Home : Route
    data class Person(val account: String) : Route
    data class Device(val id: String) : Route
    data object Settings : Route
    data object Log : Route
}
