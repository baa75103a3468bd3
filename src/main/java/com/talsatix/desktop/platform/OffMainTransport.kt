/*
 * Wraps another SyncTransport and refuses with IllegalStateException any exchange made on the UI
 * thread, passing all other requests straight through. The main-thread check can be swapped out by
 * the caller.
 */
package com.talsatix.desktop.platform

import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport

class OffMainTransport(
    private val inner: SyncTransport,
    private val isMain: () -> Boolean = OcThreads::isMainThread,
) : SyncTransport {

    override fun exchange(request: SyncRequest): SyncAnswer {
        check(!isMain()) { "socket on the UI thread" }
        return inner.exchange(request)
    }
}
