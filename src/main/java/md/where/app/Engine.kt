package md.where.app

import android.content.Context
import android.os.Build
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import md.where.shared.Alert
import md.where.shared.Contact
import md.where.shared.Crypto
import md.where.shared.DeviceInfo
import md.where.shared.Fix
import md.where.shared.GrantInfo
import md.where.shared.InMsg
import md.where.shared.LocateReply
import md.where.shared.LocateRequest
import md.where.shared.LoginReq
import md.where.shared.NewDevice
import md.where.shared.OutMsg
import md.where.shared.Payload
import md.where.shared.Precision
import md.where.shared.RegisterReq
import md.where.shared.ReplyStatus
import md.where.shared.Ring
import md.where.shared.WsFrame
import md.where.shared.WsMsg
import md.where.shared.WsSlot
import md.where.shared.WsSync
import md.where.shared.decodePayload
import md.where.shared.encode
import md.where.shared.wireJson

/**
 * App-wide engine. Owns the store, the key vault, and the API.
 */
object Engine {

    lateinit var ctx: Context
    lateinit var store: Store
    lateinit var keys: Keys
    lateinit var api: Api

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val handled = mutableSetOf<String>()   // inbound msg ids already processed
    private val handleLock = Mutex()
    private val syncLock = Mutex()

    // Running request watchers keyed by device id; a newer request for the
    // same device cancels the older watcher.
    private val watchers = mutableMapOf<String, Job>()

    fun init(c: Context) {
        // The application context is held because this object lives for the whole process.
        ctx = c.applicationContext
        store = Store(ctx)
        keys = Keys(ctx)
        // The token is read on every call, so it follows session changes without rebuilding Api.
        api = Api({ store.now.session?.token }, ::onSignedOut)
    }

    val myDevice get() = store.now.session?.deviceId
    val myAccount get() = store.now.session?.accountId

    // ---- enrollment ----------------------------------------------------

    private fun newDevice(k: Crypto.DeviceKeys) = NewDevice(
        name = deviceName().take(40),
        platform = "android",
        encPub = Crypto.b64(k.encPub),
        sigPub = Crypto.b64(k.sigPub),
    )

    private fun deviceName(): String {
        val n = runCatching {
            android.provider.Settings.Global.getString(ctx.contentResolver, "device_name")
        }.getOrNull()
        if (!n.isNullOrBlank()) return n
        // This is the fallback when the system device name is unset or unreadable, e.g. "Samsung
        // SM-G991B".
        return Build.MANUFACTURER.replaceFirstChar { it.uppercase() } + " " + Build.MODEL
    }

    suspend fun register(email: String, password: String, name: String) {
        // Keys are created first because their public halves travel in the NewDevice request.
        val dev = keys.create()
        val r = api.register(RegisterReq(email.trim(), password, name.trim(), newDevice(dev)))
        store.update {
            AppState(session = Session(r.token, r.accountId, r.deviceId, email.trim().lowercase(), r.displayName))
        }
        afterSignIn()
    }

    suspend fun login(email: String, password: String) {
        val dev = keys.create()
        val r = api.login(LoginReq(email.trim(), password, newDevice(dev)))
        // Unlike register, login keeps the existing settings and replaces everything else.
        store.update {
            AppState(
                session = Session(r.token, r.accountId, r.deviceId, email.trim().lowercase(), r.displayName),
                settings = it.settings,
            )
        }
        afterSignIn()
    }

    private fun afterSignIn() {
        LinkService.start(ctx)
        scope.launch { runCatching { sync(firstRun = true) }.onFailure { Dbg.log("first sync: ${it.message}") } }
    }

    suspend fun logout() {
        // A failed server-side removal still wipes local keys and state.
        runCatching { myDevice?.let { api.removeDevice(it) } }
        onSignedOut()
    }

    private fun onSignedOut() {
        LinkService.stop(ctx)
        keys.wipe()
        store.clear()
    }

    // ---- sync + key pinning --------------------------------------------

    /**
     * Fetch the authoritative directory and pin any NEW device key.
     *
     * A device whose key is already pinned but whose published key now DIFFERS is
     * not auto-repinned: that path is how a key substitution would look, so the
     * pinned key is kept and the mismatch is surfaced to the user as a warning.
     */
    suspend fun sync(firstRun: Boolean = false) {
        syncLock.withLock {
            if (store.now.session == null) return
            val me = api.me()
            val contacts = api.contacts()
            val before = store.now

            // This is computed from state before the update below: accounts without a policy yet
            // count as new contacts.
            val fresh = contacts.filter { before.policies[it.accountId] == null }
            val mismatched = mutableListOf<String>()
            val pins = before.pins.toMutableMap()
            (me.devices.map { me.accountId to it } +
                contacts.flatMap { c -> c.devices.map { c.accountId to it } }).forEach { (acc, d) ->
                val existing = pins[d.id]
                when {
                    existing == null -> {
                        pins[d.id] = PinnedKey(d.encPub, d.sigPub, System.currentTimeMillis())
                        // A new device of a known contact or of our own account
                        // goes on the activity timeline.
                        if (!firstRun && (acc in before.contacts.map { c -> c.accountId } ||
                                (acc == me.accountId && before.me != null))) {
                            if (d.id != myDevice) {
                                store.log(acc, "device", (if (acc == me.accountId) "Your account" else nameIn(contacts, acc)) +
                                    " added a device: ${d.name}")
                            }
                        }
                    }
                    // The stored pin is not replaced. Since lookup requires the directory keys to
                    // equal the pin, every message to or from this device fails from now on.
                    existing.encPub != d.encPub || existing.sigPub != d.sigPub ->
                        mismatched += "Keys of ${nameIn(contacts, acc)}'s device \"${d.name}\" changed. " +
                            "Messages to and from it are blocked until you re-add this contact."
                    // same key, same pin: nothing to do
                }
            }

            store.update {
                it.copy(
                    session = it.session?.copy(displayName = me.displayName),
                    me = me,
                    contacts = contacts,
                    // Give each new contact a default policy; existing policies are untouched.
                    policies = it.policies + fresh.associate { c -> c.accountId to ContactPolicy() },
                    pins = pins,
                    warnings = mismatched,
                )
            }
            // Log each new contact (skipped on first run) and push our grants to it.
            fresh.forEach { c ->
                if (!firstRun) store.log(c.accountId, "contact", "${c.displayName} was added as a contact")
                sendGrants(c.accountId)
            }
            LinkService.refreshNotification(ctx)
        }
    }

    private fun nameIn(contacts: List<Contact>, acc: String): String =
        contacts.find { it.accountId == acc }?.displayName ?: "Unknown"

    /**
     * Resolve an inbound message's sender device to its owner, but ONLY if the
     * directory entry matches our pinned key. Anything else is dropped.
     */
    private fun lookup(deviceId: String): Pair<String, DeviceInfo>? {
        val st = store.now
        val pin = st.pins[deviceId] ?: return null
        val owner = st.me?.let { m -> m.devices.find { it.id == deviceId }?.let { m.accountId to it } }
            ?: st.contacts.firstNotNullOfOrNull { c -> c.devices.find { it.id == deviceId }?.let { c.accountId to it } }
            ?: return null
        // Both keys must match the pin. A directory entry that changed either key resolves to
        // null.
        return if (owner.second.encPub == pin.encPub && owner.second.sigPub == pin.sigPub) owner else null
    }

    // ---- sending ---------------------------------------------------------

    /**
     * Seal one payload to several devices in a single round trip.
     */
    suspend fun send(deviceIds: List<String>, payload: Payload, ttl: Int = 300): Boolean {
        val session = store.now.session ?: return false
        val mine = keys.get() ?: return false
        val plain = payload.encode()
        // Devices that fail the pin check are skipped silently. The call returns false only when
        // none remain or the server accepts none.
        val out = deviceIds.mapNotNull { dev ->
            val (_, info) = lookup(dev) ?: return@mapNotNull null
            // The payload is signed with our key and sealed to the directory encPub, which lookup
            // has just confirmed equals the pinned one.
            OutMsg(info.id, Crypto.b64(Crypto.seal(plain, UUID.fromString(session.deviceId), mine.sigPriv,
                UUID.fromString(info.id), Crypto.unb64(info.encPub))), ttl)
        }
        if (out.isEmpty()) return false
        // true as soon as at least one device was accepted. Partial delivery is not reported.
        return runCatching { api.send(out).accepted > 0 }
            .onFailure { Dbg.log("send failed: ${it.message}") }
            .getOrDefault(false)
    }

    internal fun devicesOf(accountId: String): List<DeviceInfo> =
        store.now.contact(accountId)?.devices.orEmpty()

    /** Push our current grant for `accountId` to all of their devices. */
    fun sendGrants(accountId: String) {
        val p = store.now.policy(accountId)
        // Grants are sent with a 3600 s TTL, longer than the 300 s default.
        scope.launch { send(devicesOf(accountId).map { it.id }, GrantInfo(p.grants(), p.base.instant), 3600) }
    }

    // ---- incoming --------------------------------------------------------

    fun onWsText(text: String) {
        // Frames that fail to decode are ignored.
        val frame = runCatching { wireJson.decodeFromString(WsFrame.serializer(), text) }.getOrNull() ?: return
        scope.launch {
            when (frame) {
                is WsMsg -> { handle(frame.msg); runCatching { api.ack(listOf(frame.msg.id)) } }
                is WsSync -> runCatching { sync() }
                is WsSlot -> {}
            }
        }
    }

    /** Pull and handle the pending inbox, then acknowledge it. */
    suspend fun pull() {
        val msgs = api.pending()
        msgs.forEach { handle(it) }
        // The whole batch is acknowledged only after every message was handled.
        if (msgs.isNotEmpty()) api.ack(msgs.map { it.id })
    }

    internal suspend fun handle(m: InMsg) {
        handleLock.withLock {
            if (!handled.add(m.id)) return
            // mutableSetOf keeps insertion order, so removing the first element drops the oldest
            // id. This caps the set at 2000 entries, and ids older than that can be handled again.
            if (handled.size > 2000) handled.iterator().run { next(); remove() }
        }
        val session = store.now.session ?: return
        val mine = keys.get() ?: return
        // The sender may not be pinned yet: re-sync once and look it up again.
        var resolved = lookup(m.from)
        if (resolved == null) {
            runCatching { sync() }
            resolved = lookup(m.from)
        }
        val (account, info) = resolved
            ?: run { Dbg.log("message from unknown/unpinned device ${m.from.take(8)}"); return }

        val (opened, verify) = try {
            Crypto.open(Crypto.unb64(m.blob), UUID.fromString(session.deviceId), mine.encPriv, mine.encPub)
        } catch (e: Exception) { Dbg.log("open failed: ${e.message}"); return }

        // Verify against OUR pinned key, never one from the envelope.
        if (opened.sender.toString() != info.id || !verify(Crypto.unb64(info.sigPub))) {
            Dbg.log("bad signature from ${info.id.take(8)}"); return
        }
        // The window is 20 × 60,000 = 1,200,000 ms. abs() also rejects timestamps more than 20
        // minutes ahead of this clock.
        if (kotlin.math.abs(System.currentTimeMillis() - opened.timestamp) > 20 * 60_000) {
            Dbg.log("stale message dropped"); return   // freshness + replay window
        }
        // Inner ids get the "m:" prefix so they share the bounded set with envelope ids without
        // colliding. A resent envelope with a new outer id but the same inner id is still dropped.
        handleLock.withLock {
            // Drop any message whose inner id was already handled.
            if (!handled.add("m:${opened.msgId}")) return
            if (handled.size > 2000) handled.iterator().run { next(); remove() }
        }

        val p = runCatching { decodePayload(opened.payload) }.getOrElse { Dbg.log("bad payload: ${it.message}"); return }
        when (p) {
            is LocateRequest -> Responder.onRequest(account, info, p)
            is LocateReply -> onReply(info, p)
            is GrantInfo -> {
                // Record what another account grants us; ignore grants from our own account.
                if (account != myAccount) store.update { it.copy(grants = it.grants + (account to p)) }
            }
            is Ring -> if (account == myAccount) {
                // Our own other device started/stopped ringing this phone.
                if (p.start) Ringer.start(ctx, info.name) else Ringer.stop(ctx)
                store.log(account, "ring", (if (p.start) "Rang" else "Stopped ringing") + " this phone from ${info.name}")
            }
            is Alert -> onAlert(account, p)
        }
    }

    // ---- requester side: sending location requests -----------------------

    /** Send a request to one of `accountId`'s devices. Always targeted, never broadcast. */
    fun requestLocation(accountId: String, device: DeviceInfo, want: Int, note: String?) {
        // The request id is 9 random bytes. It is matched against replies and watchers.
        val reqId = Crypto.b64(Crypto.random(9))
        val o = Outgoing(reqId, accountId, device.id, want, System.currentTimeMillis(), ReqState.SENT)
        store.update { it.copy(outgoing = it.outgoing + (device.id to o)) }
        scope.launch {
            val ok = send(listOf(device.id), LocateRequest(reqId, want, note?.takeIf { it.isNotBlank() }?.take(200)), ttl = 300)
            if (!ok) updateOut(device.id, reqId) { it.copy(state = ReqState.FAILED, info = "Couldn't send. Check your connection.") }
            else watch(device.id, reqId, 180_000)
        }
    }

    /**
     * Mark a request as unanswered if it is still SENT or PENDING after `ms`.
     * Replaces any earlier watcher for the same device.
     */
    internal fun watch(deviceId: String, reqId: String, ms: Long) = synchronized(watchers) {
        // Only one watcher runs per device. The cancelled one would otherwise fire against the
        // same map entry. The lock keeps a reply on another thread from losing a watcher.
        watchers.remove(deviceId)?.cancel()
        watchers[deviceId] = scope.launch {
            delay(ms)
            updateOut(deviceId, reqId) {
                // Requests already DONE, DENIED or NO_FIX keep their state when the timer fires.
                if (it.state == ReqState.SENT || it.state == ReqState.PENDING)
                    it.copy(state = ReqState.NO_RESPONSE, info = "No answer. Their phone may be off or offline.")
                else it
            }
        }
    }

    /**
     * Mutate an outgoing request by (device, reqId). A newer request for the same
     * device replaces the map entry under the same deviceId, so matching on reqId
     * stops a stale reply or watcher from touching the current one.
     */
    internal fun updateOut(deviceId: String, reqId: String, f: (Outgoing) -> Outgoing) {
        store.update {
            // If the entry is gone, for example after sign-out cleared the store, the state is
            // returned unchanged.
            val cur = it.outgoing[deviceId] ?: return@update it
            if (cur.reqId != reqId) it else it.copy(outgoing = it.outgoing + (deviceId to f(cur)))
        }
    }

    private fun onReply(device: DeviceInfo, r: LocateReply) {
        val state = when (r.status) {
            ReplyStatus.OK -> ReqState.DONE
            ReplyStatus.PENDING -> ReqState.PENDING
            ReplyStatus.NO_FIX -> ReqState.NO_FIX
            else -> ReqState.DENIED
        }
        updateOut(device.id, r.reqId) { it.copy(state = state, reply = r, repliedAt = System.currentTimeMillis(), info = r.info) }
        // A pending reply restarts the watcher with a longer timeout; any other
        // reply ends it.
        if (state == ReqState.PENDING) watch(device.id, r.reqId, 2_100_000)
        else synchronized(watchers) { watchers.remove(device.id) }?.cancel()

        val o = store.now.outgoing[device.id] ?: return
        // If a newer request replaced this entry, the reply went to a stale request and no
        // notification is shown. PENDING replies also stay silent.
        if (o.reqId != r.reqId || state == ReqState.PENDING) return
        val who = if (o.account == myAccount) device.name else store.now.nameOf(o.account)
        val body = when (state) {
            ReqState.DONE -> Precision.label(r.applied) + " · " + (r.fix?.src ?: "") +
                (r.battery?.let { " · battery $it%" } ?: "")
            ReqState.NO_FIX -> "Their phone couldn't get a location fix"
            else -> r.info ?: "Request declined"
        }
        // The id is derived from the device id, so a newer result for the same device replaces the
        // earlier notification.
        Notifs.show(ctx, ("res" + device.id).hashCode(), Notifs.simple(ctx, Notifs.CH_RESULT, "Location: $who", body, o.account))
    }

    /** Start or stop ringing `device`. */
    fun ring(device: DeviceInfo, start: Boolean) = scope.launch {
        send(listOf(device.id), Ring(start), ttl = 120)
    }

    private fun onAlert(account: String, a: Alert) {
        val who = store.now.nameOf(account)
        store.log(account, "alert", "${a.kind} from $who")          // the audit trail
        Notifs.show(
            ctx, ("alert" + account).hashCode(),
            Notifs.simple(ctx, Notifs.CH_ALERT, "${a.kind.name}: $who", a.message ?: "Open to see location", account),
        )
    }

    // ---- share sheet -----------------------------------------------------

    fun shareText(f: Fix, applied: Int?): String {
        // Locale.US forces a dot as decimal separator. Five decimals give about 1.1 m of latitude.
        val pairText = String.format(Locale.US, "%.5f, %.5f", f.lat, f.lon)
        return "$pairText (${Precision.label(applied)})"
    }
}
