/*
 * Exercises OPML export and import against a stub show server and an in-memory store. The export
 * writes the current account's subscriptions through a save chooser that always answers with a
 * path in a temp folder. The test parses that file back and imports it under a second account
 * through the LatestController's personal part, which follows the show again by its page. It then
 * imports a file from another app that names a raw feed, polls once to pull that feed's episode
 * into Latest, and checks that unreadable bytes give the Unreadable outcome.
 */
package com.talsatix.desktop.library

import com.talsatix.app.direct
import com.talsatix.app.library.ImportOutcome
import com.talsatix.app.library.LatestController
import com.talsatix.desktop.download.NoAuto
import com.talsatix.desktop.download.PodcastPoll
import com.talsatix.desktop.download.StubServer
import com.talsatix.desktop.download.PollReason
import com.talsatix.desktop.download.sinksInto
import com.talsatix.shared.download.showFetchOf
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.library.Opml
import com.talsatix.shared.library.OpmlShow
import com.talsatix.shared.library.showPageUrl
import com.talsatix.shared.sources.FollowedSource
import com.talsatix.shared.sources.HttpSourceTransport
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.RecordKind
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class OpmlTest {
    /**
     * Two stub shows: "talk" with id p1 and no episodes, and "own" with one episode, o1, which
     * appears later as "Ep o1".
     */
    private val server = StubServer(StubServer.shows(Triple("talk", "p1", emptyList()), Triple("own", "o", listOf("o1" to null))))
    private val store = StubServer.memoryStore()
    private val dir = Files.createTempDirectory("opml")
    /**
     * This is a var so the test can switch accounts partway through; every component reads it
     * through a { acct } lambda, so one assignment moves all of them to the new account.
     */
    private var acct = AccountId("a")
    private val fetch = showFetchOf(server.transport())
    private val followed = FollowedSource(
        { store }, { acct }, server.transport("api.app.example"), HttpSourceTransport("test"), System::currentTimeMillis, { false }, {},
    )
    private val latest = LatestController({ store }, { acct }, direct, direct, direct, fetch, { false }, {}, System::currentTimeMillis, followed, true)

    @AfterTest
    fun stop() = server.close()

    @Test
    fun exportWritesTheSubscriptionsAndImportFollowsThemAgain() {
        store.putLibraryRow(acct, LibraryList.SUBSCRIPTION, LibraryRow("p1", RecordKind.SHOW, "talk", "Talk Show"))
        // The save dialog is the only seam: it answers with a path in the temp folder.
        val export = OpmlExport({ store }, { acct }, direct, direct, object : SaveChooser { override fun choose(title: String, defaultName: String) = dir.resolve(defaultName) }, { NOW }, dialogTitle = { "Export" })
        export.export()
        // Saved counts the exported shows: the one subscription row gives 1.
        assertEquals(OpmlResult.Saved(1, signedOut = false), export.result)
        val file = Files.readAllBytes(dir.resolve(OPML_DEFAULT_NAME))
        // The export keeps the row's title and a page URL built from its slug "talk".
        assertEquals(listOf(OpmlShow("Talk Show", showPageUrl("talk"))), Opml.parse(file))

        // Another account imports the file: the show is followed again by its page.
        acct = AccountId("b")
        latest.personal!!.importOpml(file)
        assertEquals(ImportOutcome.Followed(1), latest.personal!!.ui.outcome)
        // The imported show is stored under id p1, the same id the first account had.
        assertEquals(listOf("p1"), store.libraryRows(acct, LibraryList.SUBSCRIPTION).map { it.id })

        // A file from another app names a feed: it is followed here, and the poll reads it into Latest.
        val feed = "${server.base}/castsite.example/feeds/own.xml"
        // This builds a file the way another app would, with a feed URL on the stub server
        // alongside a page on a host the stub does not serve.
        val other = Opml.build("other app", NOW, listOf(OpmlShow("Own", "https://elsewhere.example/own", feed)))
        latest.personal!!.importOpml(other.toByteArray())
        // The feed-only show is added as a second subscription next to p1.
        assertEquals(2, store.libraryRows(acct, LibraryList.SUBSCRIPTION).size)
        pollOnce()
        // Only the feed show has an episode, so Latest holds just that one.
        assertEquals(listOf("Ep o1"), latest.rows().map { it.episode.title })
        // Bytes that are not OPML leave the outcome Unreadable, and the call returns normally.
        assertEquals(ImportOutcome.Unreadable, latest.personal!!.run { importOpml("no".toByteArray()); ui.outcome })
    }

    /**
     * Builds a poller on the same store, account, fetcher and followed source and runs it once;
     * sinksInto(latest) is what makes polled episodes show up in latest.rows().
     */
    private fun pollOnce() = PodcastPoll(
        { store }, { acct }, direct, direct, { _, _ -> }, fetch, { false }, sinksInto(latest), NoAuto, followed = followed,
    ).poll(PollReason.START)

    private companion object {
        // Fixed clock for the export and for the foreign file's build time, so the output does not
        // depend on when the test runs.
        const val NOW = 1_700_000_000_000L
    }
}
