package md.where.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.IntentCompat

/**
 * Catches notification button presses: answering a pending request ([ASK]) and stopping the
 * ringer ([STOP_RING]), and the installer's status for an update ([INSTALL]).
 */
class ActionReceiver : BroadcastReceiver() {
  companion object {
    const val ASK = "md.where.ASK"
    const val STOP_RING = "md.where.STOP_RING"
    const val INSTALL = "md.where.INSTALL"
  }

  override fun onReceive(context: Context, intent: Intent) {
    when (intent.action) {
      ASK -> {
        // Presses without a reqId are ignored.
        val id = intent.getStringExtra("reqId") ?: return
        // A missing extra counts as DENY; the value indexes Decision.entries by ordinal.
        Responder.resolve(id, Responder.Decision.entries[intent.getIntExtra("extra", Responder.Decision.DENY.ordinal)])
      }
      STOP_RING -> Ringer.stop(context)
      // The installer's status: the confirmation it asks the user for is shown.
      INSTALL -> IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
        ?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
  }
}
