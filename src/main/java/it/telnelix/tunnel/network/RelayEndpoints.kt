/*
 * Derives the relay websocket URL from a TunnelConfig, throwing when validation fails.
 */
package it.telnelix.tunnel.network

import it.telnelix.tunnel.config.TunnelConfig
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

data class RelayEndpoints(val websocket: HttpUrl) {
    companion object {
        fun from(config: TunnelConfig): RelayEndpoints {
            val valid = config.validate().getOrThrow()
            // HttpUrl only parses http and https, so wss maps to https and any other scheme to
            // http.
            val scheme = if (valid.relayUrl.startsWith("wss://", ignoreCase = true)) {
                "https"
            } else {
                "http"
            }
            val base = "$scheme://${valid.relayUrl.substringAfter("://")}".toHttpUrl()
            // A relay URL without a path gets /v1/connect, and any given query or fragment is
            // dropped before role and deviceId are appended.
            val encodedPath = base.encodedPath.let { if (it == "/") "/v1/connect" else it }
            val http = base.newBuilder()
                .encodedPath(encodedPath)
                .query(null)
                .fragment(null)
                .addQueryParameter("role", "android")
                .addQueryParameter("deviceId", valid.deviceId)
                .build()
            return RelayEndpoints(http)
        }
    }
}
