/*
 * Suspending wrapper that hands logout entirely to the engine.
 */
package md.where.app.ui

import md.where.app.Engine

suspend fun logout() {
    Engine.logout()
}
