/*
 * Drives the library, You and preferences screens through a Compose test rule, against an
 * in-memory store and an in-process preferences server. The library test seeds a followed show and
 * a play. It then clicks through the segments and checks that navigation, playback into the
 * recording port and unfollowing each reach nav, port and store. The You test picks the drawn
 * screen from nav.top and walks sign-out past the confirm, the skip stepper and a preference
 * toggle. It then switches account and reloads, to check that a failed read shows no values. JUnit
 * builds a fresh instance per test, and s is closed after each one.
 */
package com.talsatix.app.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talsatix.app.account.PreferencesController
import com.talsatix.app.account.PreferencesScreen
import com.talsatix.app.direct
import com.talsatix.app.playback.SkipController
import com.talsatix.app.ui.YouActions
import com.talsatix.app.ui.YouScreen
import com.talsatix.desktop.home.MemoryHomeSettings
import com.talsatix.desktop.shell.DesktopSkipSettings
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.auth.SignedInAccount
import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.ui.auth.AuthUi
import com.talsatix.ui.auth.Confirm
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Rule
import org.junit.Test
import java.util.concurrent.Executors
import kotlin.test.assertEquals

class LibraryYouPreferencesTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * The one account the screens, the store and the server all use; the server answers only
     * requests made for it.
     */
    private val acct = AccountId("a1")
    /**
     * The stub screens built for acct; its store and library are the ones the drawn screens read.
     */
    private val s = ScreensOverStub(acct)
    private val store = s.store
    /**
     * A logger that drops both strings, handed to PreferencesController.
     */
    private val log = { _: String, _: String -> }
    /**
     * Keeps every item a click plays, so a test can check exactly what was played.
     */
    private val port = RecordingPort()
    /** The account server's preferences, kept in memory. */
    private val prefs = HashMap(mapOf("explicit" to "off"))
    /**
     * Stands in for the preferences server. For another account it answers 503 with an empty body;
     * for acct it merges the body's JSON object into prefs and answers 200 with all of prefs under
     * "preferences". For example, the body {"explicit":"on"} sets prefs to explicit=on, and the
     * answer is {"preferences":{"explicit":"on"}}.
     */
    private val server = object : SyncTransport {
        override fun exchange(request: SyncRequest): SyncAnswer {
            if (request.account != acct) return SyncAnswer.Http(503, "", null)
            // A null body is a read: prefs stay as they are and are sent back. Each value is
            // stored as its JSON primitive's content.
            request.body?.let { b -> Json.parseToJsonElement(b).jsonObject.forEach { (k, v) -> prefs[k] = v.jsonPrimitive.content } }
            // The answer JSON is built by joining strings, one quoted key and value pair per entry
            // of prefs.
            return SyncAnswer.Http(200, """{"preferences":{${prefs.entries.joinToString(",") { "\"${it.key}\":\"${it.value}\"" }}}}""", null)
        }
    }

    /**
     * The library state that YouScreen shows.
     */
    private val library = s.lib.library
    /**
     * Starts on the Library tab's root, so s.Content draws the library first.
     */
    private val nav = Nav(Screen.Root(Tab.LIBRARY))

    /**
     * Closes the stub server after each test.
     */
    @After
    fun stop() = s.close()

    @Test
    fun theLibrarysSegmentsListTheirRowsWhichOpenAndPlay() {
        // The !! makes the test fail here if episodePlayable gives no item for this podcast and
        // episode.
        val item = episodePlayable(
            CatalogPodcast("p1", "morning-wave", "Morning Wave", null),
            CatalogEpisode("e1", "first-light", "First light", "https://stream-origin.example/e1.mp3", null, 60), 0L,
        )!!
        // The follow and the play are stored before setContent, so the first composition already
        // lists both.
        store.putLibraryRow(acct, LibraryList.SUBSCRIPTION, LibraryRow("p1", RecordKind.SHOW, "morning-wave", "Morning Wave"))
        store.recordPlay(acct, item, 4L)
        rule.setContent { Hosted(port) { s.Content(nav) } }
        // Clicking the followed row pushes the show page, keyed by its slug.
        rule.onNodeWithText("Morning Wave").performClick()
        assertEquals(Screen.Show("morning-wave"), nav.top)
        // The stack held only the root before the click, so index 1 is the show page; removing it
        // puts the library back on top.
        nav.stack.removeAt(1)
        rule.onNodeWithText("History").performClick()
        rule.onNodeWithText("First light").performClick()
        // Exactly one item shows that the History click started one play, and of that episode.
        assertEquals(listOf(item), port.played)
        rule.onNodeWithText("Podcasts").performClick()
        // Unfollowing must clear both the segment on screen and the stored subscription list.
        rule.onNodeWithText("Unfollow").performClick()
        rule.onNodeWithText("No podcasts yet").assertExists()
        assertEquals(emptyList(), store.libraryRows(acct, LibraryList.SUBSCRIPTION))
    }

    @Test
    fun youSignsOutPastTheUnsentChangesSetsTheSkipLengthAndPreferencesToggleASetting() {
        // Held in Compose state, so the actions' reassignments recompose YouScreen.
        var auth by mutableStateOf(AuthUi(session = SessionState.SignedIn(SignedInAccount(acct, "Alice Example", "alice"))))
        var refreshed = 0
        // signOut only raises the sign-out confirm; signOutAnyway drops to the device session;
        // refresh counts its calls.
        val actions = YouActions(
            signIn = {}, cancelSignIn = {}, signOut = { auth = auth.copy(confirm = Confirm.SignOut) }, openPath = {},
            signOutAnyway = { auth = AuthUi(session = SessionState.Device) }, confirmOtherAccount = {}, dismissConfirm = {},
            refresh = { refreshed++ },
        )
        // Skip settings kept in memory, with direct for both executors.
        val skip = SkipController(MemoryHomeSettings(), direct, direct)
        // PreferencesController reads the account through a lambda over this var, so reassigning
        // it changes the account of the next load.
        var who = acct
        // Loads and saves run on a single-thread scheduled executor, not inline, which is why the
        // steps below wait with waitUntil.
        val preferences = PreferencesController({ who }, server, Executors.newSingleThreadScheduledExecutor(), direct, log)
        // Puts the You tab on top of the library root.
        nav.push(Screen.Root(Tab.YOU))
        rule.setContent {
            Hosted(port) {
                // Preferences are drawn only while they are on top of nav; otherwise YouScreen is
                // drawn, so pushing Screen.Preferences swaps the two.
                if (nav.top == Screen.Preferences) PreferencesScreen(preferences, Reachability.ONLINE, Modifier)
                else YouScreen(auth, actions, library, {}, Modifier, nav::push, null, DesktopSkipSettings(skip), { androidx.compose.material3.Text("Sign in here") }, {})
            }
        }
        rule.onNodeWithText("Signed in as Alice Example").assertExists()
        // Composing YouScreen called refresh exactly once.
        assertEquals(1, refreshed)
        rule.onNodeWithTag("you.signout").performClick()
        // Confirming calls signOutAnyway; the device session then draws the signed-out slot passed
        // to YouScreen.
        rule.onNodeWithText("Sign out anyway").performClick()
        rule.onNodeWithText("Sign in here").assertExists()

        // Index 1 picks the second "+" on the screen; after one click forwardSeconds reads 45.
        rule.onAllNodesWithText("+")[1].performClick()
        assertEquals(45, skip.ui.forwardSeconds)

        rule.onNodeWithTag("you.preferences").performClick()
        // Opening preferences starts a load on the executor; the toggle is only clicked once
        // values have arrived.
        rule.waitUntil(5_000) { preferences.ui.values.isNotEmpty() }
        rule.onNodeWithTag("preferences.explicit").performClick()
        // The toggle's request body is merged into prefs by the server, so waiting on prefs shows
        // that the request was sent.
        rule.waitUntil(5_000) { prefs["explicit"] == "on" }
        assertEquals("on", preferences.ui.values["explicit"])

        // Another account whose preferences can't be read is shown none of the first one's.
        who = AccountId("a2")
        // Loads for a2, for which the server answers 503.
        preferences.load()
        rule.waitUntil(5_000) { preferences.ui.account == who && preferences.ui.failed }
        // The failed load leaves no values, not a1's.
        assertEquals(emptyMap(), preferences.ui.values)
    }
}
