package com.talsatix.shared.sync

/** A transport whose every answer feeds [monitor]. [http] is the transport it wraps. */
class ObservedTransport(val http: SyncTransport, private val monitor: ConnectionMonitor) : SyncTransport {
    override fun exchange(request: SyncRequest): SyncAnswer =
        http.exchange(request).also { monitor.observe(it) }
}
