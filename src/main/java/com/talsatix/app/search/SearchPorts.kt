package com.talsatix.app.search

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.talsatix.shared.catalog.CatalogStation

/** The recent searches, kept between runs. */
interface RecentStore {
    fun load(): List<String>
    fun save(list: List<String>)
}

/** Stations of the local station catalogue whose name matches. Blocking. */
fun interface LocalStations {
    fun search(query: String, limit: Int): List<CatalogStation>
}

object NoLocalStations : LocalStations {
    override fun search(query: String, limit: Int): List<CatalogStation> = emptyList()
}

/** Stations from an outside directory when neither the server nor the local catalogue has any. Blocking. */
fun interface RbFallback {
    fun search(query: String): List<CatalogStation>
}

object NoRbFallback : RbFallback {
    override fun search(query: String): List<CatalogStation> = emptyList()
}

/** A hit of the search over what is on this computer; [startMs] is where a transcript hit stands. */
data class LocalHit(
    val kind: Kind,
    val podcastSlug: String,
    val episodeSlug: String,
    val title: String,
    val snippet: String,
    val startMs: Long?,
) {
    enum class Kind { SHOW, EPISODE, CUE }
}

/** The search over what is on this computer ("On this computer"); [done] runs on the UI thread. */
interface LocalSearch {
    fun search(text: String, done: (List<LocalHit>) -> Unit)
}

/** The local search the Search screen shows, or null when there is none. */
val LocalLocalSearch: ProvidableCompositionLocal<LocalSearch?> = staticCompositionLocalOf { null }
