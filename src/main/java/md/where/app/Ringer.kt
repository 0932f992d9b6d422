/*
 * Plays the default alarm sound, or the ringtone if no alarm sound is set, in a loop at the alarm
 * stream's maximum volume. It also vibrates and posts an ongoing notification whose Stop action
 * and tap both use ActionReceiver.STOP_RING. start and stop are synchronized on the object and
 * share the player, the saved volume and the timer job. A non-null player means ringing is active.
 * stop undoes everything and runs from a two-minute timer, from a failed start, or from outside.
 */
package md.where.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Maximum-volume alarm loop + urgent notification with a Stop action. */
object Ringer {
    private var player: MediaPlayer? = null
    private var prevRingVolume: Int? = null
    private var autoStop: Job? = null

    @Synchronized
    fun start(ctx: Context, from: String) {
        // Ringing is already active, so a repeat request neither resets the saved volume nor
        // starts a second sound.
        if (player != null) return

        val am = ctx.getSystemService(AudioManager::class.java)
        // The volume is saved before raising it so stop can restore it. Flags of 0 show no volume
        // UI.
        prevRingVolume = am.getStreamVolume(AudioManager.STREAM_ALARM)
        am.setStreamVolume(
            AudioManager.STREAM_ALARM,
            am.getStreamMaxVolume(AudioManager.STREAM_ALARM),
            0,
        )

        // Use the alarm sound if set, else fall back to ringtone.
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)

        val mp = MediaPlayer()
        try {
            mp.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                setDataSource(ctx, uri)
                isLooping = true
                prepare()
                start()
            }
        } catch (e: Exception) {
            // The sound couldn't be set up: free the player and give the user's volume back.
            mp.release(); stop(ctx); throw e
        }
        // The player is stored only after playback starts, so a failed setup leaves it null and a
        // later start can try again.
        player = mp

        // The pattern waits 0 ms, vibrates 800 ms and pauses 400 ms. Repeat index 0 loops it until
        // stop cancels the vibrator.
        ctx.getSystemService(Vibrator::class.java)
            ?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 400), 0))

        val notif = NotificationCompat.Builder(ctx, Notifs.CH_RING)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Ringing: requested by $from")
            .setContentText("Tap Stop to silence")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .addAction(0, "Stop", Notifs.action(ctx, ActionReceiver.STOP_RING))
            .setContentIntent(Notifs.action(ctx, ActionReceiver.STOP_RING, code = 1))
            .build()
        Notifs.show(ctx, Notifs.ID_RING, notif)

        // Safety net: stop after 2 minutes.
        autoStop = CoroutineScope(Dispatchers.Main).launch {
            // This waits 120,000 ms, which is two minutes. A manual stop cancels this job first,
            // so the timer can't fire later.
            delay(120_000)
            stop(ctx)
        }
    }

    @Synchronized
    fun stop(ctx: Context) {
        autoStop?.cancel(); autoStop = null
        // runCatching keeps a failure in stop or release from skipping the volume, vibration and
        // notification cleanup below.
        player?.runCatching { stop(); release() }
        player = null
        prevRingVolume?.let {
            ctx.getSystemService(AudioManager::class.java)
                .setStreamVolume(AudioManager.STREAM_ALARM, it, 0)
        }
        // Clearing the saved volume means a second stop call doesn't restore an outdated level.
        prevRingVolume = null
        ctx.getSystemService(Vibrator::class.java)?.cancel()
        Notifs.cancel(ctx, Notifs.ID_RING)
    }
}
