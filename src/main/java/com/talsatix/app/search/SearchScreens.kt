/*
 * Draws the search screen and the results screen over the search controller. The search screen
 * keeps the typed text locally and forwards each change to the controller's type for suggestions.
 * It also runs its own delayed search over local content. Enter or the button hands the trimmed
 * text to onSubmit. The results screen renders one SearchResults' ui state, reports its query
 * through onSubmit when shown, and fetches further pages with the same more call it uses for
 * retry.
 */
package com.talsatix.app.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import com.talsatix.app.detail.DetailStatus
import com.talsatix.app.detail.PageNote
import com.talsatix.app.home.CardRow
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.home.rememberCardPlay
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcRow
import com.talsatix.app.ui.OcTextField
import com.talsatix.app.ui.TextTabs
import com.talsatix.shared.catalog.CardKind
import com.talsatix.shared.catalog.HomeCard
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.search.SearchRow
import com.talsatix.shared.search.SearchTab
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlinx.coroutines.delay

/** A result row as the card it stands for. */
private fun SearchRow.card() = HomeCard(CardKind.valueOf(kind.name), id, slug, title, subtitle, image, parentSlug, play)

/**
 * The when is exhaustive, so a new tab needs a hint here and a label in tabLabel.
 */
private fun hintOf(scope: SearchTab) = when (scope) {
    SearchTab.ALL -> OcStr.search_hint
    SearchTab.RADIO -> OcStr.search_hint_radio
    SearchTab.PODCAST -> OcStr.search_hint_podcast
}

/**
 * Search: the field (focused each time [focusRequester] counts up), the recent searches while it
 * is empty, else the suggestions and the hits on this computer; Enter or Search submits.
 */
@Composable
fun SearchScreen(
    store: SearchController,
    focusRequester: Int,
    onSubmit: (String) -> Unit,
    onPush: (Screen) -> Unit,
    modifier: Modifier,
    scope: SearchTab,
) {
    // The text lives only in this composition; the controller learns it through type and is never
    // read back for it.
    var text by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Runs on each new focusRequester value; zero is skipped, so the field takes focus only once
    // the caller counts up. A failing focus request is swallowed.
    LaunchedEffect(focusRequester) { if (focusRequester > 0) runCatching { focus.requestFocus() } }
    val local = LocalLocalSearch.current
    var hits by remember { mutableStateOf<List<LocalHit>>(emptyList()) }
    // Restarts on each text change: old hits clear at once and the pending run is cancelled. Only
    // text left unchanged for LOCAL_DELAY_MS gets searched.
    LaunchedEffect(text, local) {
        hits = emptyList()
        if (local == null || text.isBlank()) return@LaunchedEffect
        delay(LOCAL_DELAY_MS)
        val query = text
        // The callback may come after the text moved on, so hits are kept only while the current
        // text still equals the query searched.
        local.search(query) { if (text == query) hits = it }
    }
    // Blank text is ignored; surrounding spaces are trimmed before onSubmit.
    val submit = { if (text.isNotBlank()) onSubmit(text.trim()) }
    val play = rememberCardPlay(onPush)
    LazyColumn(modifier.fillMaxSize().ocTestId("search")) {
        item {
            Row(Modifier.padding(vertical = OcDimens.gap), horizontalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
                // Each change updates the local text and the controller's typed text together,
                // which clears stale suggestions there. The key handler consumes only a key-down
                // Enter and submits; other keys pass on to the field.
                OcTextField(text, { text = it; store.type(it) }, ocString(hintOf(scope)), "search.field",
                    Modifier.weight(1f).focusRequester(focus).onPreviewKeyEvent {
                        (it.type == KeyEventType.KeyDown && it.key == Key.Enter).also { enter -> if (enter) submit() }
                    })
                Button(submit, Modifier.padding(end = OcDimens.screenPadding).ocTestId("search.submit")) { Text(ocString(OcStr.tab_search)) }
            }
        }
        // Text of only spaces counts as blank and shows the recent searches. Any other text shows
        // suggestions and local hits instead.
        if (text.isBlank()) {
            if (store.recents.isNotEmpty()) item { SectionHeading(ocString(OcStr.search_recent), null) }
            // Tapping a recent search submits it as it is, without going through the field.
            items(store.recents, key = { "recent.$it" }) { q ->
                OcRow(q, null, modifier = Modifier.ocClickable(q, Role.Button) { onSubmit(q) })
            }
        } else {
            // Opening a suggestion first records its title as a recent search, then navigates.
            items(store.suggestions, key = { "suggest." + it.id }) { row ->
                CardRow(row.card(), { s -> store.opened(row); onPush(s) }, play)
            }
            if (hits.isNotEmpty()) item { SectionHeading(ocString(OcStr.search_on_computer), null) }
            items(hits, key = { "hit.${it.kind}.${it.podcastSlug}.${it.episodeSlug}.${it.startMs}" }) { h ->
                OcRow(h.title, h.snippet.replace("\u0001", "").replace("\u0002", ""), modifier = Modifier.ocTestId("search.local").ocClickable(h.title, Role.Button) {
                    // A show hit opens the show page. Episode and cue hits both open the episode,
                    // and a cue's startMs plays no part in the navigation.
                    onPush(if (h.kind == LocalHit.Kind.SHOW) Screen.Show(h.podcastSlug) else Screen.Episode(h.podcastSlug, h.episodeSlug))
                })
            }
        }
    }
}

/** The results of one query in one tab: tabs to the others, the rows page by page, Show more while there are more. */
@Composable
fun ResultsScreen(results: SearchController.SearchResults, onSubmit: (String) -> Unit, onPush: (Screen) -> Unit, modifier: Modifier) {
    // Each new results object reports its query through onSubmit once.
    LaunchedEffect(results) { onSubmit(results.query) }
    val ui = results.ui
    val play = rememberCardPlay(onPush)
    val tabs = SearchTab.entries
    LazyColumn(modifier.fillMaxSize().ocTestId("results")) {
        item {
            // Picking the current tab does nothing; another tab pushes a results screen for the
            // same query.
            TextTabs(tabs.map { ocString(tabLabel(it)) }, tabs.indexOf(results.tab), results.query) { i ->
                if (tabs[i] != results.tab) onPush(Screen.Results(results.query, tabs[i]))
            }
        }
        items(ui.rows, key = { it.kind.name + "." + it.id }) { row -> CardRow(row.card(), onPush, play) }
        item {
            // Checked in order: loading, empty and failed come before hasMore, so Show more
            // appears only with a ready status.
            when {
                ui.status == DetailStatus.LOADING -> PageNote(ocString(OcStr.home_loading))
                ui.status == DetailStatus.EMPTY -> PageNote(ocString(OcStr.search_no_results))
                ui.status == DetailStatus.FAILED -> Row(Modifier.padding(horizontal = OcDimens.screenPadding)) {
                    // Retry calls the same more, which accepts a FAILED status and re-reads from
                    // the current cursor, which is the first page when that failed.
                    OutlinedButton(results::more) { Text(ocString(OcStr.home_retry)) }
                }
                ui.hasMore -> Row(Modifier.padding(horizontal = OcDimens.screenPadding)) {
                    OutlinedButton(results::more, Modifier.ocTestId("results.more")) { Text(ocString(OcStr.search_more)) }
                }
            }
        }
    }
}

/**
 * Exhaustive like hintOf; each tab needs a label here.
 */
private fun tabLabel(tab: SearchTab) = when (tab) {
    SearchTab.ALL -> OcStr.search_tab_all
    SearchTab.RADIO -> OcStr.tab_radio
    SearchTab.PODCAST -> OcStr.tab_podcasts
}

/**
 * The pause before the local search, 250 ms, is shorter than the controller's 300 ms before
 * suggestions.
 */
private const val LOCAL_DELAY_MS = 250L
