/*
 * Sends the name field's value at run time, then syncs.
 */
package md.where.app.ui

import androidx.compose.runtime.MutableState
import md.where.app.Engine

fun renameSelf(nameState: MutableState<String>): suspend () -> Unit = { Engine.api.rename(nameState.value); Engine.sync() }
