package com.talsatix.shared.station

import com.talsatix.shared.catalog.enc
import com.talsatix.shared.catalog.getRequest
import com.talsatix.shared.catalog.jsonObjectOf
import com.talsatix.shared.catalog.long
import com.talsatix.shared.catalog.objs
import com.talsatix.shared.catalog.str
import com.talsatix.shared.sync.SyncRequest

/**
 * One programme of a station's week: on a weekday [day] (Mon=0..Sun=6) or on one ISO [date],
 * from [startMin] to [endMin] minutes of the station's day.
 */
data class GuideSlot(val showId: String, val name: String, val day: Int?, val date: String?, val startMin: Int, val endMin: Int)

data class StationGuide(val slots: List<GuideSlot>) {
    companion object {
        val EMPTY = StationGuide(emptyList())
    }
}

/** The programme guide of station [stationId]; null for an empty id. */
fun stationScheduleRequest(stationId: String): SyncRequest? =
    stationId.takeIf { it.isNotBlank() }?.let { getRequest("/v1/stations/${enc(it)}/schedule") }

/** `{"slots":[{showId,name,day?,date?,startMin,endMin}]}`; slots without a time or a day are dropped. */
fun parseStationGuide(body: String): StationGuide? {
    val root = jsonObjectOf(body) ?: return null
    return StationGuide(
        root.objs("slots").mapNotNull { s ->
            val start = s.long("startMin")?.toInt() ?: return@mapNotNull null
            val end = s.long("endMin")?.toInt() ?: return@mapNotNull null
            val day = s.long("day")?.toInt()
            val date = s.str("date")
            if (day == null && date == null) return@mapNotNull null
            GuideSlot(s.str("showId").orEmpty(), s.str("name").orEmpty(), day, date, start, end)
        },
    )
}
