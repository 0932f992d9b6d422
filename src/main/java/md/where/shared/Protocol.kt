package md.where.shared

import kotlinx.serialization.json.Json

/**
 * Shared JSON codec for the wire encoding. The
 * [Payload] discriminator property is `"t"`.
 */
val wireJson = Json {
    ignoreUnknownKeys = true
    // Defaults such as ttl 300 are left out, so both ends must share the same defaults.
    encodeDefaults = false
    explicitNulls = false
    classDiscriminator = "t"
}

fun Payload.encode(): ByteArray = wireJson.encodeToString(Payload.serializer(), this).encodeToByteArray()

fun decodePayload(b: ByteArray): Payload =
    wireJson.decodeFromString(Payload.serializer(), b.decodeToString())
