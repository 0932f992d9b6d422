/*
 * Compares the server's published version with the installed version code. When asked, it
 * downloads that build into memory, checks it against the published SHA-256 and writes it into a
 * PackageInstaller session. check publishes its result in available for the UI. install runs on
 * the IO dispatcher, and the installer's status comes back as a broadcast to ActionReceiver with
 * the INSTALL action.
 */
package md.where.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.pm.PackageInfoCompat
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import md.where.shared.AppVersion
import okhttp3.Request

/** Checks the server for a newer published version and installs it. */
object Updater {
    /** The newer version found by the last check, if any. */
    val available = mutableStateOf<AppVersion?>(null)

    suspend fun check(ctx: Context): AppVersion? {
        val v = Engine.api.version()
        val installed = PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))
        // Only a strictly higher versionCode counts; an equal or lower one sets available to null
        // and clears an earlier find.
        return v.takeIf { it.versionCode > installed }.also { available.value = it }
    }

    /** Downloads [v], checks its SHA-256 and hands it to the system installer. */
    suspend fun install(ctx: Context, v: AppVersion) = withContext(Dispatchers.IO) {
        val apk = Engine.api.http.newCall(Request.Builder().url(v.url).build()).execute().use { it.body.bytes() }
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        // A mismatch throws before any session exists, so no install is started.
        if (!sha.equals(v.sha256, ignoreCase = true)) throw IllegalStateException("The download is damaged, nothing was installed.")
        val installer = ctx.packageManager.packageInstaller
        // The session id doubles as the PendingIntent request code, giving each install its own
        // pending intent.
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { s ->
            s.openWrite("where.apk", 0, apk.size.toLong()).use { it.write(apk); s.fsync(it) }
            // Mutable: the installer fills in its status.
            s.commit(PendingIntent.getBroadcast(ctx, id, Intent(ctx, ActionReceiver::class.java).setAction(ActionReceiver.INSTALL),
                PendingIntent.FLAG_MUTABLE).intentSender)
        }
    }
}
