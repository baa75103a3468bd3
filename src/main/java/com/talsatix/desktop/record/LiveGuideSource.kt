package com.talsatix.desktop.record

import com.talsatix.desktop.audio.http.CancelToken
import com.talsatix.desktop.audio.http.MediaHttp
import com.talsatix.desktop.audio.http.MediaRequest
import com.talsatix.desktop.record.ui.GuideSource
import com.talsatix.desktop.record.ui.PickStation
import com.talsatix.desktop.record.ui.StationFacts
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.parseSafeMediaUrl
import com.talsatix.shared.station.StationGuide
import com.talsatix.shared.station.parseStationGuide
import com.talsatix.shared.station.stationScheduleRequest
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncTransport

import java.util.concurrent.Executor

/**
 * Guide source over the backend: on `net` it reads a station's schedule and its station page, probes
 * the stream for a refusal, and hands the resulting StationFacts to `done` on `main`.
 */
internal class LiveGuideSource(
    private val transport: SyncTransport,
    private val origin: String,
    private val net: Executor,
    private val main: Executor,
) : GuideSource {
    /**
     * Shares the recording reader, so 404 and 410 read the same way here.
     */
    private val reader = stationReaderOver(transport, origin)

    override fun load(station: PickStation, done: (StationFacts) -> Unit) {
        net.execute {
            // A missing request, a failed exchange, a non-2xx status or an unparsable body all
            // give an empty guide. The facts are therefore always delivered.
            val guide = stationScheduleRequest(station.id)
                ?.let { request ->
                    try {
                        transport.exchange(request)
                    } catch (e: Exception) {
                        null
                    }
                }
                ?.let { (it as? SyncAnswer.Http)?.takeIf { resp -> resp.status in 200..299 } }
                ?.let { parseStationGuide(it.body) }
                ?: StationGuide.EMPTY
            // When the page is unknown, this falls back to the pick's own stream URL and reports
            // no opt-out.
            val now = runCatching { reader.read(station.slug) }.getOrNull()
            val streamUrl = now?.streamUrl ?: station.streamUrl
            val facts = StationFacts(
                guide = guide,
                optOut = now?.optOut ?: false,
                refusal = probeRefusal(streamUrl),
                loaded = true,
            )
            // done runs exactly once per load, always on main, even after failures.
            main.execute { done(facts) }
        }
    }

    companion object {
        // How much of an .m3u8 playlist the probe reads.
        private const val PLAYLIST_BYTES = 256 * 1024

        /**
         * Returns the refusal a stream URL implies, or null when it is recordable or cannot be read. A
         * DASH path refuses on its path alone; an .m3u8 is fetched (bounded) and judged by its content
         * type, then by its playlist text; anything else is not fetched. A failed fetch means no refusal.
         */
        fun probeRefusal(url: String?): RecordRefusal? {
            val safe = (parseSafeMediaUrl(url) as? SafeMediaUrlResult.Ok)?.url ?: return null
            val path = safe.href.substringAfter("://").substringBefore('?').substringBefore('#').lowercase()
            if (isDashPath(path)) return RecordRefusal.DASH
            if (!path.endsWith(".m3u8")) return null
            return runCatching {
                // The response is closed on every path, and any thrown error becomes null, meaning
                // no refusal.
                MediaHttp.open(safe, MediaRequest(), CancelToken()).use { resp ->
                    val contentType = resp.headers["content-type"]
                    // The content type alone may decide; otherwise the playlist's opening bytes do.
                    recordable(contentType, null)
                        ?: recordable(contentType, String(resp.body.readNBytes(PLAYLIST_BYTES)))
                }
            }.getOrNull()
        }
    }
}
