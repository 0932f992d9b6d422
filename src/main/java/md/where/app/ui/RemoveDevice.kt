/*
 * Removes the device by id, syncs, then pops the current screen.
 */
package md.where.app.ui

import md.where.app.Engine
import md.where.shared.DeviceInfo

fun removeDevice(d: DeviceInfo, nav: Nav): suspend () -> Unit = { Engine.api.removeDevice(d.id); Engine.sync(); nav.pop() }
