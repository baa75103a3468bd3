package com.talsatix.app.nearby

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.detail.CONTENT_ORIGIN
import com.talsatix.app.detail.DetailRead
import com.talsatix.app.detail.DetailState
import com.talsatix.app.detail.DetailStatus
import com.talsatix.app.home.HomeSettings
import com.talsatix.app.home.ScreenCache
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.getRequest
import com.talsatix.shared.catalog.jsonObjectOf
import com.talsatix.shared.catalog.objs
import com.talsatix.shared.catalog.stationOf
import com.talsatix.shared.nearby.GeoPoint
import com.talsatix.shared.nearby.formatPoint
import com.talsatix.shared.nearby.parsePoint
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/** Stations of the local catalogue nearest to a point. Blocking. */
fun interface LocalNearby {
    fun near(point: GeoPoint, limit: Int): List<CatalogStation>
}

object NoLocalNearby : LocalNearby {
    override fun near(point: GeoPoint, limit: Int): List<CatalogStation> = emptyList()
}

/**
 * Stations near this computer: the point comes from [location] (kept as the device setting
 * `nearby.point`, so the last one serves while there is no fix), the stations from the server,
 * else from the local catalogue.
 */
class NearbyController(
    cache: ScreenCache,
    private val settings: HomeSettings,
    private val location: LocationSource,
    transport: SyncTransport,
    private val io: Executor,
    net: Executor,
    private val main: Executor,
    nowMs: () -> Long,
    log: (String, String) -> Unit,
    private val local: LocalNearby,
) {
    private val reader = DetailRead<List<CatalogStation>>(
        "OcNearby", "NEARBY", cache, transport, io, net, main, nowMs, log,
        keyFor = { "nearby:$it" },
        requestFor = { p, etag -> getRequest("/v1/nearby?at=$p", etag) },
        parse = { body -> jsonObjectOf(body)?.objs("stations")?.mapNotNull { stationOf(it, CONTENT_ORIGIN) } },
        itemCount = { it.size },
    )
    private var point: GeoPoint? by mutableStateOf(null)
    private var located by mutableStateOf(false)
    private var localStations: List<CatalogStation>? by mutableStateOf(null)

    /** The stations near the point; LOADING until there is one. */
    val state: DetailState<List<CatalogStation>>
        get() {
            val p = point ?: return DetailState(DetailStatus.LOADING)
            val s = reader.state(formatPoint(p))
            val fallback = localStations
            return if (s.status == DetailStatus.FAILED && !fallback.isNullOrEmpty()) DetailState(DetailStatus.READY, fallback) else s
        }

    /** No point could be had: no fix and none kept. */
    val noLocation: Boolean get() = located && point == null

    /** Asks for a fix (when allowed) and reads the stations near it, or near the last point kept. */
    fun refresh() {
        if (!location.hasPermission()) return io.execute { show(parsePoint(settings.get(POINT))) }
        location.fix(FIX_TIMEOUT_MS) { fix, _ ->
            io.execute {
                if (fix != null) settings.put(POINT, formatPoint(fix))
                show(fix ?: parsePoint(settings.get(POINT)))
            }
        }
    }

    private fun show(at: GeoPoint?) {
        val near = at?.let { runCatching { local.near(it, MAX_LOCAL) }.getOrNull() }
        main.execute {
            located = true
            point = at
            localStations = near
            at?.let { reader.open(formatPoint(it)) }
        }
    }

    private companion object {
        const val POINT = "nearby.point"
        const val FIX_TIMEOUT_MS = 10_000L
        const val MAX_LOCAL = 30
    }
}
