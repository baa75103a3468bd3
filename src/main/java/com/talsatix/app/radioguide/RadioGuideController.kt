/*
 * Turns the guide response into entries ordered by start time and reads it through a cached detail
 * reader. Open, refresh and state all pass an empty id, and keyFor ignores its argument, so they
 * share the one cache key. The screen calls open first and then reads state. onAir filters that
 * state against the clock on each call.
 */
package com.talsatix.app.radioguide

import com.talsatix.app.detail.CONTENT_ORIGIN
import com.talsatix.app.detail.DetailRead
import com.talsatix.app.home.ScreenCache
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.getRequest
import com.talsatix.shared.catalog.jsonObjectOf
import com.talsatix.shared.catalog.long
import com.talsatix.shared.catalog.obj
import com.talsatix.shared.catalog.objs
import com.talsatix.shared.catalog.stationOf
import com.talsatix.shared.catalog.str
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/** A programme on air: on [station], from [startMs] to [endMs]. */
data class GuideEntry(val station: CatalogStation, val showId: String, val name: String, val startMs: Long, val endMs: Long)

/** The radio guide: what is on now and next across stations, by start time. */
data class RadioGuide(val entries: List<GuideEntry>)

/** `{"entries":[{"station":{...},"showId","name","startMs","endMs"}]}`. */
fun parseRadioGuide(body: String, origin: String): RadioGuide? = jsonObjectOf(body)?.let { o ->
    RadioGuide(
        o.objs("entries").mapNotNull { e ->
            val station = e.obj("station")?.let { stationOf(it, origin) } ?: return@mapNotNull null
            // An entry without a station object, a startMs or an endMs is dropped. A missing
            // showId or name becomes an empty string instead, so an entry with startMs but no
            // endMs yields no GuideEntry at all.
            GuideEntry(station, e.str("showId").orEmpty(), e.str("name").orEmpty(), e.long("startMs") ?: return@mapNotNull null, e.long("endMs") ?: return@mapNotNull null)
        }.sortedBy { it.startMs },
    )
}

/** The radio guide, read through the screen cache; [onAir] keeps what has not ended at [nowMs]. */
class RadioGuideController(
    cache: ScreenCache,
    transport: SyncTransport,
    io: Executor,
    net: Executor,
    main: Executor,
    private val nowMs: () -> Long,
    log: (String, String) -> Unit,
) {
    /**
     * The tags, cache, executors and clock pass straight to the reader. Because keyFor returns a
     * constant, the guide is one cached item whatever id is asked. itemCount reports the number of
     * entries.
     */
    private val reader = DetailRead<RadioGuide>(
        "OcGuide", "GUIDE", cache, transport, io, net, main, nowMs, log,
        keyFor = { "radio-guide" },
        requestFor = { _, etag -> getRequest("/v1/guide", etag) },
        parse = { parseRadioGuide(it, CONTENT_ORIGIN) },
        itemCount = { it.entries.size },
    )

    fun open() = reader.open("")

    fun refresh() = reader.refresh("")

    val state get() = reader.state("")

    /**
     * Keeps entries whose end is strictly after now, in the start order parse gave them, so one
     * ending exactly at now is gone. With nothing read yet the state value is null and the list is
     * empty.
     */
    fun onAir(): List<GuideEntry> = state.value?.entries.orEmpty().filter { it.endMs > nowMs() }
}
