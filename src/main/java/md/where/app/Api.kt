/*
 * Wraps each server endpoint in a suspend method that goes through one generic call helper. The
 * helper runs on the IO dispatcher and adds a bearer token from tokenProvider when it returns one.
 * It turns network errors and non-2xx responses into ApiFailure. Endpoints that return data pass a
 * serializer and assert the result with !!, while Unit endpoints pass none and always get null. A
 * 401 outside the auth routes also runs onUnauthorized before the failure is thrown.
 */
package md.where.app

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import md.where.shared.AckReq
import md.where.shared.AppVersion
import md.where.shared.ApiError
import md.where.shared.AuthResp
import md.where.shared.Contact
import md.where.shared.InMsg
import md.where.shared.InviteResp
import md.where.shared.LoginReq
import md.where.shared.Me
import md.where.shared.OutMsg
import md.where.shared.PutSlot
import md.where.shared.RegisterReq
import md.where.shared.Rename
import md.where.shared.SendReq
import md.where.shared.SendResp
import md.where.shared.SlotMsg
import md.where.shared.wireJson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Typed client for the server's REST API. */
class Api(private val tokenProvider: () -> String?, private val onUnauthorized: () -> Unit) {

    /**
     * The where.server system property overrides the fixed default address; paths below are
     * appended to this string unchanged.
     */
    val base = System.getProperty("where.server") ?: "https://server.example"
    /**
     * The 30-second ping interval applies to HTTP/2 and web socket connections this client opens.
     */
    val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json".toMediaType()

    /**
     * Returns null when no deserializer is given or the success body is empty, which is why
     * data-returning callers add !!.
     */
    private suspend fun <T> call(
        method: String,
        path: String,
        body: RequestBody? = null,
        deserializer: KSerializer<T>? = null,
    ): T? = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(base + path).apply {
            // The token is read again on every request, so a token stored after login is used
            // without rebuilding Api; a null token sends no header.
            tokenProvider()?.let { header("Authorization", "Bearer $it") }
            // POST and PUT need a body, so send an empty one when none is given
            method(method, body ?: if (method == "POST" || method == "PUT") ByteArray(0).toRequestBody() else null)
        }.build()
        val resp = try {
            // execute blocks the thread, which the surrounding withContext(Dispatchers.IO) keeps
            // off the caller's dispatcher.
            http.newCall(req).execute()
        } catch (e: IOException) {
            // Code 0 marks an unreachable server, so it never collides with a real HTTP status.
            throw ApiFailure(0, "Can't reach the server. Check your connection.")
        }
        resp.use { resp ->
            val text = resp.body.string()
            if (!resp.isSuccessful) {
                // Auth paths are excluded so a 401 from a failed login or register does not invoke
                // onUnauthorized.
                if (resp.code == 401 && !path.startsWith("/v1/auth")) onUnauthorized()
                // Uses the error field of an ApiError body; if the body is not that JSON, say an
                // HTML page with status 502, the message becomes "Server error (502)".
                val msg = runCatching { wireJson.decodeFromString(ApiError.serializer(), text).error }.getOrNull()
                    ?: "Server error (${resp.code})"
                throw ApiFailure(resp.code, msg)
            }
            // A 204 or any other empty success body yields null even when a serializer was given.
            if (deserializer == null || text.isEmpty()) return@withContext null
            wireJson.decodeFromString(deserializer, text)
        }
    }

    /**
     * Encodes with the shared wireJson settings and labels the body application/json.
     */
    private fun <T> body(ser: KSerializer<T>, value: T): RequestBody =
        wireJson.encodeToString(ser, value).toRequestBody(jsonType)

    // Auth
    suspend fun register(r: RegisterReq) = call("POST", "/v1/auth/register", body(RegisterReq.serializer(), r), AuthResp.serializer())!!
    suspend fun login(r: LoginReq) = call("POST", "/v1/auth/login", body(LoginReq.serializer(), r), AuthResp.serializer())!!

    // Devices
    suspend fun me() = call("GET", "/v1/me", deserializer = Me.serializer())!!
    suspend fun rename(name: String) = call<Unit>("PUT", "/v1/me/name", body(Rename.serializer(), Rename(name)))
    suspend fun deleteAccount() = call<Unit>("DELETE", "/v1/me")
    suspend fun renameDevice(id: String, name: String) = call<Unit>("PUT", "/v1/devices/$id/name", body(Rename.serializer(), Rename(name)))
    /**
     * No body is passed, so call substitutes an empty one because PUT requires it.
     */
    suspend fun setPrimary(id: String) = call<Unit>("PUT", "/v1/devices/$id/primary")
    suspend fun removeDevice(id: String) = call<Unit>("DELETE", "/v1/devices/$id")

    // Contacts
    suspend fun invite() = call("POST", "/v1/invites", deserializer = InviteResp.serializer())!!
    /**
     * The invite code is placed into the path as given, and the empty POST returns the new
     * Contact.
     */
    suspend fun accept(code: String) = call("POST", "/v1/invites/$code/accept", deserializer = Contact.serializer())!!
    suspend fun contacts() = call("GET", "/v1/contacts", deserializer = ListSerializer(Contact.serializer()))!!
    suspend fun removeContact(id: String) = call<Unit>("DELETE", "/v1/contacts/$id")

    // Messages
    suspend fun send(msgs: List<OutMsg>) = call("POST", "/v1/messages", body(SendReq.serializer(), SendReq(msgs)), SendResp.serializer())!!
    suspend fun pending() = call("GET", "/v1/messages", deserializer = ListSerializer(InMsg.serializer()))!!
    /**
     * Posts the given message ids wrapped in an AckReq; the response body is ignored.
     */
    suspend fun ack(ids: List<String>) = call<Unit>("POST", "/v1/messages/ack", body(AckReq.serializer(), AckReq(ids)))

    // Slots
    suspend fun putSlot(to: String, blob: String, ttl: Int) =
        call<Unit>("PUT", "/v1/slots/$to", body(PutSlot.serializer(), PutSlot(blob, ttl)))
    suspend fun slots() = call("GET", "/v1/slots", deserializer = ListSerializer(SlotMsg.serializer()))!!

    // Updates: the published version.
    suspend fun version() = call("GET", "/v1/version", deserializer = AppVersion.serializer())!!

    // Diagnostics: plain-text report.
    suspend fun debug(text: String) = call<Unit>("POST", "/v1/debug", text.toRequestBody("text/plain".toMediaType()))
}
