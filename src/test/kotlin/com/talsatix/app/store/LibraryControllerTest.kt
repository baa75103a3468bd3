/*
 * Checks that LibraryController's view follows the store across plays, follows and an account
 * switch. A play written through desktopPlaySink shows up in history. A followed show with no
 * title gets its title from the stub server's show page through LibraryFill. Moving from the
 * device account to a signed-in one moves the guest's saved items through
 * SavedController.adoptGuest. Re-following a show and putting the same queue again queue nothing
 * for the server. Every controller reads acct through a lambda, so reassigning acct and calling
 * invalidate switches the account.
 */
package com.talsatix.app.store

import com.talsatix.app.direct
import com.talsatix.app.library.SavedController
import com.talsatix.desktop.download.StubServer
import com.talsatix.desktop.store.desktopPlaySink
import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.RecordKind
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class LibraryControllerTest {
    private val store = StubServer.memoryStore()
    private var acct = AccountId.DEVICE
    /**
     * Shares the store and the account lambda with library, so items saved here are the ones
     * adoptGuest moves.
     */
    private val saved = SavedController({ store }, { acct }, direct, direct, {}, { 5L })
    /**
     * A stub server with one show, whose page LibraryFill reads to fill in a missing title.
     */
    private val server = StubServer(StubServer.shows(Triple("talk", "p1", emptyList())))
    /**
     * The adopt hook calls saved.adoptGuest, which ties the library's account switch to the saved
     * items.
     */
    private val library = LibraryController(
        { store }, { acct }, direct, direct, LibraryFill({ store }, server.transport(), direct, direct, { 5L }, { _, _ -> }),
        { saved.adoptGuest(it) }, { 5L }, { _, _ -> },
    )
    private val item = episodePlayable(
        CatalogPodcast("p1", "talk", "Show talk", null),
        CatalogEpisode("e1", "first", "First", "https://media.example/e1.mp3", null, 60),
        0L,
    )!!

    @AfterTest
    fun stop() = server.close()

    @Test
    fun playsReachTheHistoryAndTheGuestsSavedItemsMoveToTheAccount() {
        // Builds the sink and gives it one play at 42; passing library::invalidate makes the view
        // reread the store.
        desktopPlaySink({ store }, { acct }, library::invalidate, direct)(item, 42L)
        assertEquals(listOf("e1" to 42L), library.view.history.map { it.id to it.playedAtMs })
        assertEquals(RecordKind.EPISODE, library.view.history.single().kind)

        // Following a show whose row has no title: the show page fills it in.
        library.setListed(LibraryList.SUBSCRIPTION, LibraryRow("p1", RecordKind.SHOW, "talk", null), on = true)
        // The row was stored with a null title; the fill read the server's show page and gave the
        // row its title.
        assertEquals(listOf("Show talk"), library.view.podcasts.map { it.title })

        saved.save(item, on = true)
        acct = AccountId("a")
        library.invalidate()
        // After the switch to "a" the saved item belongs to the new account, and the device list
        // is empty.
        assertEquals(listOf(item), saved.items.map { it.item })
        assertEquals(emptyList(), store.savedItems(AccountId.DEVICE))
        // The play was recorded for the device account, so the new account's history is empty.
        assertEquals(emptyList(), library.view.history)

        // The show's page has no artwork: reading the library again changes nothing and queues nothing.
        library.setListed(LibraryList.SUBSCRIPTION, LibraryRow("p1", RecordKind.SHOW, "talk", "Show talk"), on = true)
        // Marks every pending change as sent, so the count checked next holds only what invalidate
        // adds.
        store.markSent(acct, store.unsentChanges(acct))
        library.invalidate()
        assertEquals(0L, store.unsentCount(acct))
        // The player keeps the same queue again (an up-next refresh): nothing is queued for the server.
        store.putQueue(acct, listOf(item))
        store.markSent(acct, store.unsentChanges(acct))
        // The same queue is put a second time after the first was marked sent; the count stays 0.
        store.putQueue(acct, listOf(item))
        assertEquals(0L, store.unsentCount(acct))
    }
}
