// Stand-in for the app's server: the REST API under /v1, the WebSocket at /v1/ws and the update
// download, on okhttp's mockwebserver3 on 127.0.0.1. State is in memory; message blobs are opaque.
package md.where.stub

import java.net.InetAddress
import java.security.MessageDigest
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import md.where.shared.AckReq
import md.where.shared.ApiError
import md.where.shared.AppVersion
import md.where.shared.AuthResp
import md.where.shared.Contact
import md.where.shared.DeviceInfo
import md.where.shared.InMsg
import md.where.shared.InviteResp
import md.where.shared.LoginReq
import md.where.shared.Me
import md.where.shared.NewDevice
import md.where.shared.PutSlot
import md.where.shared.RegisterReq
import md.where.shared.Rename
import md.where.shared.SendReq
import md.where.shared.SendResp
import md.where.shared.SlotMsg
import md.where.shared.WsFrame
import md.where.shared.WsMsg
import md.where.shared.WsSlot
import md.where.shared.WsSync
import md.where.shared.wireJson
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer

class StandInServer : AutoCloseable {
    class Device(val id: String, var name: String, val key: NewDevice, var token: String, val account: Account)
    class Account(val id: String, val email: String, val password: String, var name: String) {
        val devices = mutableListOf<Device>()
        var primary = ""
        val contacts = mutableMapOf<String, Long>() // accountId -> since
    }
    private class Invite(val account: Account, val expiresAt: Long)
    private class Stored(val msg: InMsg, val expires: Long)

    private val accounts = mutableListOf<Account>()
    private val invites = mutableMapOf<String, Invite>()
    private val inbox = mutableMapOf<String, MutableList<Stored>>()          // deviceId -> messages
    private val slotBox = mutableMapOf<String, MutableMap<String, SlotMsg>>() // to -> from -> slot
    private val sockets = mutableMapOf<String, WebSocket>()                  // deviceId -> link
    /** The debug reports posted, in order. */
    val reports = mutableListOf<String>()
    private var version: AppVersion? = null
    private var apk = ByteArray(0)

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@StandInServer) { route(request) }
        }
    }

    /** Starts on 127.0.0.1 and returns the base address, e.g. for the where.server setting. */
    fun start(): String {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/").toString().trimEnd('/')
    }

    override fun close() {
        synchronized(this) { sockets.values.forEach { it.close(1001, null) } }
        server.close()
    }

    /** Publishes [apk] as version [versionCode]; [sha256] is what the server claims for it. */
    @Synchronized
    fun publish(versionCode: Int, apk: ByteArray, sha256: String = hex(MessageDigest.getInstance("SHA-256").digest(apk))) {
        this.apk = apk
        version = AppVersion(versionCode, "0.$versionCode", server.url("/v1/download/where.apk").toString(), sha256)
    }

    /** Drops every open link, as a server restart would. */
    @Synchronized
    fun dropLinks() = sockets.values.toList().forEach { it.close(1012, "restart") }

    @Synchronized
    fun pendingFor(deviceId: String): List<InMsg> = inbox[deviceId].orEmpty().map { it.msg }

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    private fun <T> json(ser: KSerializer<T>, v: T, code: Int = 200) =
        MockResponse.Builder().code(code).setHeader("Content-Type", "application/json").body(wireJson.encodeToString(ser, v)).build()

    private fun error(code: Int, msg: String) = json(ApiError.serializer(), ApiError(msg), code)
    private val done = MockResponse.Builder().code(204).build()
    private fun <T> read(r: RecordedRequest, ser: KSerializer<T>): T = wireJson.decodeFromString(ser, r.body!!.utf8())

    private fun info(d: Device) = DeviceInfo(d.id, d.name, d.key.platform, d.key.encPub, d.key.sigPub, d.account.primary == d.id)
    private fun contact(a: Account, since: Long) = Contact(a.id, a.name, a.devices.map { info(it) }, since)
    private fun account(id: String) = accounts.find { it.id == id }

    private fun newDevice(a: Account, key: NewDevice): AuthResp {
        val d = Device(UUID.randomUUID().toString(), key.name, key, UUID.randomUUID().toString(), a)
        a.devices += d
        if (a.devices.size == 1) a.primary = d.id
        sync(a)
        return AuthResp(a.id, d.id, d.token, a.name)
    }

    /** Tells the devices of [changed] and of their contacts that the directory changed. */
    private fun sync(vararg changed: Account) {
        val ids = changed.flatMap { a -> listOf(a.id) + a.contacts.keys }.toSet()
        val frame = wireJson.encodeToString(WsFrame.serializer(), WsSync("directory"))
        accounts.filter { it.id in ids }.flatMap { it.devices }.forEach { sockets[it.id]?.send(frame) }
    }

    private fun mayReach(from: Account, to: Device) = to.account === from || from.contacts.containsKey(to.account.id)

    private fun route(r: RecordedRequest): MockResponse {
        val path = r.url.encodedPath
        val now = System.currentTimeMillis()
        when ("${r.method} $path") {
            "POST /v1/auth/register" -> {
                val req = read(r, RegisterReq.serializer())
                if (accounts.any { it.email == req.email.lowercase() }) return error(409, "An account with this email already exists.")
                val a = Account(UUID.randomUUID().toString(), req.email.lowercase(), req.password, req.displayName)
                accounts += a
                return json(AuthResp.serializer(), newDevice(a, req.device))
            }
            "POST /v1/auth/login" -> {
                val req = read(r, LoginReq.serializer())
                val a = accounts.find { it.email == req.email.lowercase() && it.password == req.password }
                    ?: return error(401, "Wrong email or password.")
                return json(AuthResp.serializer(), newDevice(a, req.device))
            }
            "GET /v1/version" -> return version?.let { json(AppVersion.serializer(), it) } ?: error(404, "No published version.")
            "GET /v1/download/where.apk" -> return MockResponse.Builder().body(Buffer().write(apk)).build()
        }
        val token = r.headers["Authorization"]?.removePrefix("Bearer ")
        val dev = accounts.flatMap { it.devices }.find { it.token == token }
        if (path == "/v1/ws") return MockResponse.Builder().webSocketUpgrade(link(dev)).build()
        dev ?: return error(401, "Signed out.")
        val me = dev.account
        val parts = path.split('/') // "", "v1", resource, id, action
        val id = parts.getOrNull(3)
        when {
            r.method == "GET" && path == "/v1/me" ->
                return json(Me.serializer(), Me(me.id, me.email, me.name, me.devices.map { info(it) }))
            r.method == "PUT" && path == "/v1/me/name" -> { me.name = read(r, Rename.serializer()).name; sync(me) }
            r.method == "DELETE" && path == "/v1/me" -> {
                accounts -= me
                me.contacts.keys.mapNotNull { account(it) }.forEach { it.contacts.remove(me.id); sync(it) }
                me.devices.forEach { sockets.remove(it.id)?.close(4401, "account deleted") }
            }
            parts[2] == "devices" -> {
                val d = me.devices.find { it.id == id } ?: return error(404, "No such device.")
                when ("${r.method} ${parts.getOrNull(4)}") {
                    "PUT name" -> d.name = read(r, Rename.serializer()).name
                    "PUT primary" -> me.primary = d.id
                    "DELETE null" -> {
                        me.devices -= d
                        inbox.remove(d.id)
                        if (me.primary == d.id) me.primary = me.devices.firstOrNull()?.id ?: ""
                        sockets.remove(d.id)?.close(4401, "device removed")
                    }
                    else -> return error(404, "Not found.")
                }
                sync(me)
            }
            r.method == "POST" && path == "/v1/invites" -> {
                val code = UUID.randomUUID().toString().take(8).uppercase()
                invites[code] = Invite(me, now + 24 * 3_600_000L)
                return json(InviteResp.serializer(), InviteResp(code, "https://app.example/i/$code", invites[code]!!.expiresAt))
            }
            r.method == "POST" && parts[2] == "invites" && parts.getOrNull(4) == "accept" -> {
                val inv = invites[id] ?: return error(404, "This invite code is not valid.")
                if (inv.expiresAt < now) return error(410, "This invite has expired.")
                if (inv.account === me) return error(400, "This is your own invite.")
                invites.remove(id)
                me.contacts[inv.account.id] = now
                inv.account.contacts[me.id] = now
                sync(me, inv.account)
                return json(Contact.serializer(), contact(inv.account, now))
            }
            r.method == "GET" && path == "/v1/contacts" -> return json(ListSerializer(Contact.serializer()),
                me.contacts.mapNotNull { (aid, since) -> account(aid)?.let { contact(it, since) } })
            r.method == "DELETE" && parts[2] == "contacts" -> {
                val other = account(id!!)
                if (me.contacts.remove(id) == null || other == null) return error(404, "Not a contact.")
                other.contacts.remove(me.id)
                sync(me, other)
            }
            r.method == "POST" && path == "/v1/messages" -> {
                val rejected = mutableListOf<String>()
                val msgs = read(r, SendReq.serializer()).messages
                msgs.forEach { m ->
                    val to = accounts.flatMap { it.devices }.find { it.id == m.to }
                    if (to == null || !mayReach(me, to)) { rejected += m.to; return@forEach }
                    val msg = InMsg(UUID.randomUUID().toString(), dev.id, m.blob, now)
                    inbox.getOrPut(to.id) { mutableListOf() } += Stored(msg, now + m.ttl * 1000L)
                    sockets[to.id]?.send(wireJson.encodeToString(WsFrame.serializer(), WsMsg(msg)))
                }
                return json(SendResp.serializer(), SendResp(msgs.size - rejected.size, rejected))
            }
            r.method == "GET" && path == "/v1/messages" -> {
                inbox[dev.id]?.removeAll { it.expires < now }
                return json(ListSerializer(InMsg.serializer()), pendingFor(dev.id))
            }
            r.method == "POST" && path == "/v1/messages/ack" -> {
                val ids = read(r, AckReq.serializer()).ids.toSet()
                inbox[dev.id]?.removeAll { it.msg.id in ids }
            }
            r.method == "PUT" && parts[2] == "slots" -> {
                val to = accounts.flatMap { it.devices }.find { it.id == id }
                if (to == null || !mayReach(me, to)) return error(403, "Not a contact.")
                val put = read(r, PutSlot.serializer())
                val slot = SlotMsg(dev.id, put.blob, now, now + put.ttl * 1000L)
                slotBox.getOrPut(to.id) { mutableMapOf() }[dev.id] = slot
                sockets[to.id]?.send(wireJson.encodeToString(WsFrame.serializer(), WsSlot(slot)))
            }
            r.method == "GET" && path == "/v1/slots" ->
                return json(ListSerializer(SlotMsg.serializer()), slotBox[dev.id].orEmpty().values.filter { it.expires >= now })
            r.method == "POST" && path == "/v1/debug" -> reports += r.body?.utf8().orEmpty()
            else -> return error(404, "Not found.")
        }
        return done
    }

    private fun link(dev: Device?) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (dev == null) webSocket.close(4401, "unauthorized")
            else synchronized(this@StandInServer) { sockets.put(dev.id, webSocket)?.close(1000, "replaced") }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            synchronized(this@StandInServer) { sockets.entries.removeAll { it.value === webSocket } }
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(this@StandInServer) { sockets.entries.removeAll { it.value === webSocket } }
        }
    }
}
