/*
 * Sends a one-line device summary followed by the debug log dump to the engine API, then thanks
 * the user.
 */
package md.where.app.ui

import android.content.Context
import android.os.Build
import md.where.app.Dbg
import md.where.app.Engine
import md.where.app.LinkService

suspend fun sendDebugReport(ctx: Context) {
    Engine.api.debug("v0.1.2 " + Build.MANUFACTURER + " " + Build.MODEL + " SDK" + Build.VERSION.SDK_INT + " connected=" + LinkService.isConnected + "\n" + Dbg.dump())
    // Reached only if the debug call returns without throwing.
    toast(ctx, "Sent, thanks")
}
