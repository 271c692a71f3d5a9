/*
 * Asks an HTTP endpoint, reached over the given Android network, which address traffic leaves
 * from, and returns that address text or null. The URL comes from the telnelix.exitIpUrl system
 * property or a default public JSON service. The body is buffered up to a byte cap, parsed as
 * JSON, and its "ip" field is kept only if IpAddressValidator accepts it. Any exception gives
 * null, and the per-call client is released in every case.
 */
package it.telnelix.tunnel.network

import android.net.Network
import java.util.concurrent.TimeUnit
import okhttp3.Request
import okio.Buffer
import org.json.JSONObject

internal object ExitIpResolver {
    private const val MAX_RESPONSE_BYTES = 1024L

    fun resolve(network: Network): String? {
        val client = httpClientFor(network).newBuilder()
            .callTimeout(12, TimeUnit.SECONDS)
            .build()
        return try {
            val request = Request.Builder()
                .url(System.getProperty("telnelix.exitIpUrl", "https://api64.ipify.org/?format=json"))
                .header("Accept", "application/json")
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val source = response.body?.source() ?: return null
                val body = Buffer()
                // Read at most one byte past the limit so that oversized bodies are rejected.
                while (true) {
                    // Each read asks only for what fits below limit plus one, e.g. after 1000
                    // bytes it requests 25, so an oversized body stops at 1025 bytes.
                    val read = source.read(body, MAX_RESPONSE_BYTES + 1 - body.size)
                    if (read == -1L) break
                    if (body.size > MAX_RESPONSE_BYTES) return null
                }
                val value = JSONObject(body.readUtf8()).optString("ip")
                value.takeIf(IpAddressValidator::isValidLiteral)
            }
        } catch (_: Exception) {
            null
        } finally {
            client.release()
        }
    }
}
