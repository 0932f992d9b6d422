/*
 * Runs the updater check and shows a latest-version toast only when the check returns null.
 */
package md.where.app.ui

import android.content.Context
import md.where.app.Updater

suspend fun checkForUpdate(ctx: Context) {
    val av = Updater.check(ctx)
    if (av == null) {
        toast(ctx, "You're on the latest version")
    }
}
