/*
 * Checks DesktopLocalSearch over a LocalIndex kept in a temp SQLite file with FTS5. Episodes enter
 * the index through miss, transcript lines through transcriptLoaded, and followed shows through
 * the list handed to the constructor. find relies on the direct executors to have filled in the
 * hits by the time search returns. The test then removes cues, signs the account out and switches
 * accounts, checking what each step hides.
 */
package com.talsatix.desktop.search

import com.talsatix.app.direct
import com.talsatix.app.search.LocalHit
import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.library.FollowedShow
import com.talsatix.shared.show.EpisodeRecord
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.transcript.Transcript
import com.talsatix.shared.transcript.TranscriptLine
import com.talsatix.shared.transcript.TranscriptSource
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DesktopLocalSearchTest {
    private val dir = Files.createTempDirectory("index")
    private var who = AccountId("a")
    /**
     * `who` is read on each call, so assigning it later switches the searched account; the
     * followed list always holds one show, Sea Stories.
     */
    private val search = DesktopLocalSearch(
        LocalIndex(dir.resolve("search.db")), { who }, { listOf(FollowedShow("p2", "sea-stories", "Sea Stories")) }, direct, direct, {},
    )
    private val show = CatalogPodcast("p1", "morning-wave", "Morning Wave", null)

    private fun find(text: String): List<LocalHit> {
        var hits: List<LocalHit> = emptyList()
        search.search(text) { hits = it }
        return hits
    }

    @Test
    fun theIndexFindsAnEpisodeByAWordOfItsTitleAndATranscriptCue() {
        assertTrue(LocalIndex.fts5Available())
        search.miss(EpisodeRecord(show, CatalogEpisode("e1", "deep-ocean", "Deep Ocean Voices", "https://castsite.example/e1.mp3", null, 600), description = "Whales"))
        // "océan" finds the title "Deep Ocean Voices", so matching ignores accents and case.
        val hit = find("océan").single()
        assertEquals(LocalHit.Kind.EPISODE to "deep-ocean", hit.kind to hit.episodeSlug)
        // "sea" matches only the followed show, not the episode described as "Whales".
        assertEquals(listOf(LocalHit.Kind.SHOW), find("sea").map { it.kind })

        // Both lines start at 61 000 ms.
        val lines = listOf(TranscriptLine(61_000, null, "the lighthouse keeper waves"), TranscriptLine(61_000, null, "harbour bells"))
        search.transcriptLoaded(EpisodeRecord(show, CatalogEpisode("e2", "night-shift", "Night Shift", "https://castsite.example/e2.mp3", null, null), Transcript(lines, TranscriptSource.GENERATED, false)))
        val cue = find("lighthouse").single()
        assertEquals(LocalHit.Kind.CUE to 61_000L, cue.kind to cue.startMs)
        // A second line with the same start is kept a millisecond later.
        assertEquals(61_001L, find("harbour").single().startMs)
        // Removing the cues of night-shift drops its transcript hits.
        search.cuesRemoved("morning-wave", "night-shift")
        assertEquals(emptyList(), find("lighthouse"))

        // Signing out account a clears its episodes from the index.
        search.signedOut(AccountId("a"))
        assertEquals(emptyList(), find("ocean").filter { it.kind == LocalHit.Kind.EPISODE })
        who = AccountId("b")
        // Account b sees nothing that was indexed under a.
        assertEquals(emptyList(), find("deep"))
    }
}
