/*
 * Installs the version held in the given state, throwing NullPointerException if that state holds
 * null.
 */
package md.where.app.ui

import android.content.Context
import androidx.compose.runtime.State
import md.where.app.Updater
import md.where.shared.AppVersion

suspend fun installUpdate(ctx: Context, update: State<AppVersion?>) {
    Updater.install(ctx, update.value!!)
}
