/*
 * Saves a fresh key set as four base64 lines in the order create writes them, and get reads them
 * back by that position.
 */
package md.where.app

import android.content.Context
import java.io.File
import md.where.shared.Crypto

/** This device's key set, kept in the app's no-backup files: one base64 key a line. */
class Keys(ctx: Context) {
    private val file = File(ctx.noBackupFilesDir, "keys")

    fun create(): Crypto.DeviceKeys = Crypto.newDeviceKeys().also { k ->
        file.writeText(listOf(k.encPub, k.encPriv, k.sigPub, k.sigPriv).joinToString("\n") { Crypto.b64(it) })
    }

    fun get(): Crypto.DeviceKeys? = runCatching {
        // Fewer than four lines or a missing file throws inside runCatching, so get returns null.
        val (encPub, encPriv, sigPub, sigPriv) = file.readLines().map { Crypto.unb64(it) }
        Crypto.DeviceKeys(encPub, encPriv, sigPub, sigPriv)
    }.getOrNull()

    fun wipe() { file.delete() }
}
