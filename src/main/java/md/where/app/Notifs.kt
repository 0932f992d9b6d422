package md.where.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import md.where.app.ui.MainActivity

/**
 * All notifications the app shows, and the channels they are posted in.
 */
object Notifs {
    const val CH_SERVICE = "service"
    const val CH_ACCESS = "access"
    const val CH_ACCESS_QUIET = "access_quiet"
    const val CH_ASK = "ask"
    const val CH_RESULT = "result"
    const val CH_RING = "ring"
    const val CH_ALERT = "alert"

    const val ID_SERVICE = 1
    /**
     * Fixed IDs make each repost replace the previous notification, and let [cancel] remove it by
     * ID.
     */
    const val ID_RING = 2

    /**
     * Create all channels. Safe to call repeatedly — it's a no-op for channels that
     * already exist with their current settings.
     */
    fun createChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // The system keeps the existing settings of a channel after it is first created, so
        // changing the sound or importance here won't reach existing installs.
        nm.createNotificationChannels(
            listOf(
                NotificationChannel(CH_SERVICE, "Connection (always on)", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Shows that people you trust can request your location."
                },
                NotificationChannel(CH_ACCESS, "Someone checked your location", NotificationManager.IMPORTANCE_DEFAULT),
                NotificationChannel(CH_ACCESS_QUIET, "Your own devices located this one", NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(CH_ASK, "Requests that need your approval", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(CH_RESULT, "Location results", NotificationManager.IMPORTANCE_DEFAULT),
                NotificationChannel(CH_RING, "Ringing (lost device)", NotificationManager.IMPORTANCE_HIGH).apply {
                    setSound(null, null) // the channel itself plays no sound
                },
                NotificationChannel(CH_ALERT, "Safety alerts (SOS, missed check-in)", NotificationManager.IMPORTANCE_HIGH),
            )
        )
    }

    /** PendingIntent that brings the app to the foreground, optionally opening one account. */
    fun openApp(ctx: Context, account: String? = null): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .apply { account?.let { putExtra("account", it) } }
        // Extras don't make PendingIntents distinct, so each account gets its own request code.
        // Otherwise FLAG_UPDATE_CURRENT would overwrite the account extra in an earlier
        // notification's intent. With no account the code is 0, shared by every app-opening intent
        // without one.
        val reqCode = account?.hashCode() ?: 0
        // Android 12+ requires each PendingIntent to declare mutability. These intents are never
        // filled in later.
        return PendingIntent.getActivity(ctx, reqCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** PendingIntent that sends a notification action to [ActionReceiver]. */
    fun action(ctx: Context, action: String, reqId: String? = null, extra: Int? = null, code: Int = 0): PendingIntent {
        // Request codes must be distinct per (action, request, extra) or the system reuses
        // the first action's PendingIntent and every action below reads those extras.
        val intent = Intent(ctx, ActionReceiver::class.java).apply {
            this.action = action
            reqId?.let { putExtra("reqId", it) }
            extra?.let { putExtra("extra", it) }
        }
        // Absent parts concatenate as "null", so action "x" with no reqId and no extra hashes
        // "xnullnull". [code] lets callers separate intents whose keys would otherwise match.
        return PendingIntent.getBroadcast(ctx, (action + reqId + extra).hashCode() + code, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * The persistent service status. [contacts] is how many people can request your
     * location from this phone; [connected] picks the title.
     */
    fun service(ctx: Context, contacts: Int, connected: Boolean): Notification {
        val title = if (connected) "Where is active" else "Where is connecting…"
        // Negative counts also fall through to the plural text.
        val text = when (contacts) {
            0 -> "No one can request your location yet"
            1 -> "1 person can request your location"
            else -> "$contacts people can request your location"
        }
        return NotificationCompat.Builder(ctx, CH_SERVICE)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(openApp(ctx)) // tap → open the app
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Below Android 13 this always posts. On 13+ it silently drops the notification while the
     * permission is denied.
     */
    fun show(ctx: Context, id: Int, n: Notification) {
        // POST_NOTIFICATIONS is a runtime permission on Android 13+; without it, skip posting.
        if (
            Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(
                ctx,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        NotificationManagerCompat.from(ctx).notify(id, n)
    }

    fun cancel(ctx: Context, id: Int) = NotificationManagerCompat.from(ctx).cancel(id)

    /** A plain notification in one of our channels, opening the app when tapped. */
    fun simple(ctx: Context, channel: String, title: String, text: String, account: String? = null): Notification =
        NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(openApp(ctx, account))
            .build()

}
