package md.where.app.ui

import android.content.Context
import android.content.Intent
import md.where.app.Engine

// requests an invite and shares both the link and the code via the OS sheet
fun shareInvite(ctx: Context): suspend () -> Unit = {
    val r = Engine.api.invite()
    val text = "Add me on Where so we can check on each other: ${r.url}\n(code ${r.code})"
    ctx.startActivity(Intent.createChooser(
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "Share invite"))
}
