package com.talsatix.app.catalog

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.catalog.stations.CatalogRefresh
import com.talsatix.shared.catalog.stations.StationCatalogService
import java.util.concurrent.Executor

/** The catalogue as its settings row shows it: how many stations, from when, and whether a check runs. */
data class StationCatalogUi(val stations: Long, val fetchedAtMs: Long?, val busy: Boolean)

/**
 * Keeps the station catalogue fresh: [onStart] (at start and on a timer) checks it on [net] and,
 * once there is a catalogue, prefetches the station logos; [refreshNow] is the settings row's
 * button, which asks the server whatever the catalogue's age. One check runs at a time.
 */
class StationCatalogController(
    private val service: StationCatalogService,
    private val store: Executor,
    private val net: Executor,
    private val ui: Executor,
    private val log: (String, String) -> Unit,
    private val prefetchLogos: () -> Unit,
) {
    var state: StationCatalogUi by mutableStateOf(StationCatalogUi(0, null, false))
        private set

    @Volatile
    private var running = false

    fun onStart() = check()

    fun refreshNow() = check(force = true)

    private fun check(force: Boolean = false) {
        if (running) return
        running = true
        ui.execute { state = state.copy(busy = true) }
        net.execute {
            val result = runCatching { service.refresh(force) }.getOrDefault(CatalogRefresh.FAILED)
            log("OcCatalog", "refresh result=$result")
            if (service.reader.count() > 0) runCatching { prefetchLogos() }.onFailure { log("OcCatalog", "logos failed ${it.javaClass.simpleName}") }
            store.execute {
                val next = StationCatalogUi(service.reader.count(), service.reader.fetchedAtMs(), false)
                running = false
                ui.execute { state = next }
            }
        }
    }
}
