/*
 * Plays the second party in app tests. On construction it registers, or with login logs into an
 * existing account, using fresh device keys. It can then send payloads to any DeviceInfo and poll
 * its own inbox. appDevice only works after learnContacts has loaded the contact list.
 */
package md.where.app

import java.util.UUID
import kotlinx.coroutines.runBlocking
import md.where.shared.Contact
import md.where.shared.Crypto
import md.where.shared.DeviceInfo
import md.where.shared.LoginReq
import md.where.shared.NewDevice
import md.where.shared.OutMsg
import md.where.shared.Payload
import md.where.shared.RegisterReq
import md.where.shared.decodePayload
import md.where.shared.encode

/** The other phone: its own keys and Api on the stand-in, sealing and opening as Engine does. */
class Peer(val name: String, val email: String = AppTest.email(), login: Boolean = false) {
    val keys = Crypto.newDeviceKeys()
    private var token: String? = null
    /**
     * The token lambda reads the field on each call. The register or login call therefore goes out
     * without a token, and later calls carry the one set in also.
     */
    val api = Api({ token }, {})
    val auth = runBlocking {
        val dev = NewDevice("$name's phone", "android", Crypto.b64(keys.encPub), Crypto.b64(keys.sigPub))
        if (login) api.login(LoginReq(email, "password1", dev)) else api.register(RegisterReq(email, "password1", name, dev))
    }.also { token = it.token }
    val device: String get() = auth.deviceId
    var contacts: List<Contact> = emptyList()

    fun learnContacts() { contacts = runBlocking { api.contacts() } }
    /** The app's device that answers people. */
    fun appDevice(): DeviceInfo = contacts.flatMap { it.devices }.first { it.primary }

    /**
     * A different sigPriv lets a test forge a message that claims this peer's device but is signed
     * with another key.
     */
    fun blob(to: DeviceInfo, p: Payload, sigPriv: ByteArray = keys.sigPriv): String =
        Crypto.b64(Crypto.seal(p.encode(), UUID.fromString(device), sigPriv, UUID.fromString(to.id), Crypto.unb64(to.encPub)))

    fun send(to: DeviceInfo, p: Payload) = runBlocking { api.send(listOf(OutMsg(to.id, blob(to, p)))) }

    /** Waits for a payload of type [T] sealed to this peer, acking what it reads. */
    inline fun <reified T : Payload> receive(ms: Long = 10_000, ok: (T) -> Boolean = { true }): T {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            val msgs = runBlocking { api.pending() }
            // Every fetched message is acked, including ones of other types or rejected by ok.
            // Those are gone for any later receive.
            if (msgs.isNotEmpty()) runBlocking { api.ack(msgs.map { it.id }) }
            msgs.map { m ->
                decodePayload(Crypto.open(Crypto.unb64(m.blob), UUID.fromString(device), keys.encPriv, keys.encPub).first.payload)
            }.filterIsInstance<T>().firstOrNull(ok)?.let { return it }
            Thread.sleep(50)
        }
        // Fails the test once ms passes without a matching payload.
        error("no ${T::class.simpleName} for $name")
    }
}
