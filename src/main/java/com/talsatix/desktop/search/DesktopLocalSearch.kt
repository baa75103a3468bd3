package com.talsatix.desktop.search

import com.talsatix.app.search.LocalHit
import com.talsatix.app.search.LocalSearch
import com.talsatix.shared.library.FollowedShow
import com.talsatix.shared.show.EpisodeRecord
import com.talsatix.shared.store.AccountId
import java.util.concurrent.Executor

/**
 * "On this computer": the [LocalIndex] joined to the app. Episode pages read ([miss]) and
 * transcripts made or dropped here feed it; a search first brings the account's followed shows
 * ([podcasts]) up to date (at most once a minute), then reads the index on [read] and answers on
 * [ui]. Without an index every search answers empty.
 */
class DesktopLocalSearch(
    private val index: LocalIndex?,
    private val account: () -> AccountId,
    private val podcasts: (AccountId) -> List<FollowedShow>,
    private val read: Executor,
    private val ui: Executor,
    private val log: (String) -> Unit,
) : LocalSearch {
    private val showsAt = HashMap<AccountId, Long>()

    /** An episode page was read: its episode (and its transcript, when it has one) is indexed. */
    fun miss(record: EpisodeRecord) = write("episode") { acct, ix ->
        if (record.transcript != null) ix.putCues(acct, record) else ix.putEpisode(acct, record)
    }

    /** A transcript was made or loaded for the episode of [record]. */
    fun transcriptLoaded(record: EpisodeRecord) = write("cues") { acct, ix -> ix.putCues(acct, record) }

    /** The transcript of an episode was deleted; its episode row stays. */
    fun cuesRemoved(podcastSlug: String, episodeSlug: String) = write("uncue") { acct, ix -> ix.removeCues(acct, podcastSlug, episodeSlug) }

    /** [who] signed out: all that was indexed for them goes. */
    fun signedOut(who: AccountId) {
        val ix = index ?: return
        read.execute {
            runCatching { ix.clearAccount(who.value) }.onFailure { log("clear failed ${it.javaClass.simpleName}") }
            synchronized(showsAt) { showsAt.remove(who) }
        }
    }

    override fun search(text: String, done: (List<LocalHit>) -> Unit) {
        val ix = index ?: return ui.execute { done(emptyList()) }
        read.execute {
            val who = account()
            val now = System.currentTimeMillis()
            val due = synchronized(showsAt) { (showsAt[who] ?: 0L) < now - SHOWS_EVERY_MS }
            if (due) runCatching { ix.replaceShows(who.value, podcasts(who)) }.onSuccess { synchronized(showsAt) { showsAt[who] = now } }
            val hits = runCatching { ix.search(who.value, text) }.getOrElse { log("search failed ${it.javaClass.simpleName}"); emptyList() }
            val out = hits.map { h -> LocalHit(LocalHit.Kind.valueOf(h.kind.name), h.podcastSlug, h.episodeSlug, h.title, h.snippet, h.startMs) }
            log("search hits=${out.size}")
            ui.execute { done(out) }
        }
    }

    private fun write(what: String, block: (String, LocalIndex) -> Unit) {
        val ix = index ?: return
        read.execute { runCatching { block(account().value, ix) }.onFailure { log("$what failed ${it.javaClass.simpleName}") } }
    }

    private companion object {
        const val SHOWS_EVERY_MS = 60_000L
    }
}
