package com.talsatix.app.show

import com.talsatix.shared.show.NewEpisodes
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.PlaybackStore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.concurrent.ConcurrentHashMap

/** One show's preferences: where its new episodes go, the intro its episodes skip, its own speed. */
data class ShowPrefs(
    val newEpisodes: NewEpisodes = NewEpisodes.OFF,
    val introSkipSeconds: Int = 0,
    val speed: Float? = null,
)

/**
 * The library account's per-show preferences, kept as the synced setting `show.<id>` in the
 * player's [store] and cached per account. Reads and writes block.
 */
class ShowPrefsStore(private val store: PlaybackStore, private val account: () -> AccountId) {
    private val cache = ConcurrentHashMap<Pair<AccountId, String>, ShowPrefs>()

    /** The show's preferences now; defaults when none are kept or the store can't be read. */
    fun readNow(showId: String): ShowPrefs {
        val key = account() to showId
        cache[key]?.let { return it }
        val json = runCatching { store.setting(key.first, KEY + showId) }.getOrNull()
        val prefs = json?.let(::parse) ?: ShowPrefs()
        cache[key] = prefs
        return prefs
    }

    fun write(showId: String, prefs: ShowPrefs) {
        val account = account()
        cache[account to showId] = prefs
        val json = buildJsonObject {
            put("newEpisodes", prefs.newEpisodes.name)
            put("introSkipSeconds", prefs.introSkipSeconds)
            put("speed", prefs.speed)
        }
        store.putSetting(account, KEY + showId, json.toString(), true)
    }

    /** Forgets what was read for [account], e.g. after a sync changed it. */
    fun invalidate(account: AccountId) {
        cache.keys.removeAll { it.first == account }
    }

    private fun parse(json: String): ShowPrefs? = runCatching {
        val o = Json.parseToJsonElement(json).jsonObject
        ShowPrefs(
            NewEpisodes.entries.firstOrNull { it.name == o["newEpisodes"]?.jsonPrimitive?.content } ?: NewEpisodes.OFF,
            o["introSkipSeconds"]?.jsonPrimitive?.intOrNull ?: 0,
            o["speed"]?.jsonPrimitive?.floatOrNull,
        )
    }.getOrNull()

    private companion object {
        const val KEY = "show."
    }
}
