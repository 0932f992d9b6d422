/*
 * Returns an action that accepts the code, syncs, toasts, then opens the new contact's screen.
 */
package md.where.app.ui

import android.content.Context
import md.where.app.Engine

fun acceptCode(code: String, ctx: Context, nav: Nav): suspend () -> Unit = {
    val c = Engine.api.accept(code)
    Engine.sync()
    toast(ctx, "${c.displayName} added")
    nav.push(Route.Person(c.accountId))
}
