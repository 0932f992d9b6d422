/*
 * Marks the device as primary by id, then syncs, with no navigation.
 */
package md.where.app.ui

import md.where.app.Engine
import md.where.shared.DeviceInfo

fun setPrimaryDevice(d: DeviceInfo): suspend () -> Unit = { Engine.api.setPrimary(d.id); Engine.sync() }
