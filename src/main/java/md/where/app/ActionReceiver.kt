package md.where.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Catches notification button presses: answering a pending request ([ASK]) and stopping the
 * ringer ([STOP_RING]).
 */
class ActionReceiver : BroadcastReceiver() {
  companion object {
    const val ASK = "md.where.ASK"
    const val STOP_RING = "md.where.STOP_RING"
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
    }
  }
}
