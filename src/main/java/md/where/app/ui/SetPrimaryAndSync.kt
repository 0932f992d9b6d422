/*
 * Sets the given device as primary through the engine API, then runs an engine sync.
 */
package md.where.app.ui

import md.where.app.Engine
import md.where.shared.DeviceInfo

suspend fun setPrimaryAndSync(me: DeviceInfo) {
    Engine.api.setPrimary(me.id)
    Engine.sync()
}
