package it.telnelix.tunnel.network

import android.net.Network
import okhttp3.Dns
import okhttp3.OkHttpClient
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/** Crea un client vincolato esattamente alla rete selezionata e al suo DNS. */
fun httpClientFor(network: Network): OkHttpClient =
    OkHttpClient.Builder()
        .socketFactory(network.socketFactory)
        .dns(object : Dns {
            // Names are resolved through the selected network's DNS, so lookups do not go through
            // the default network.
            override fun lookup(hostname: String): List<InetAddress> = network.getAllByName(hostname).toList()
        })
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

/** Rilascia i thread, le connessioni e la cache del client. */
fun OkHttpClient.release() {
    // New calls are refused and running ones finish. evictAll closes only idle connections.
    dispatcher.executorService.shutdown()
    connectionPool.evictAll()
    cache?.close()
}
