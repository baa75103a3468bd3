package com.talsatix.desktop.record.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.talsatix.app.player.GuideRecordTarget
import com.talsatix.desktop.record.RecState
import com.talsatix.desktop.record.RecordingRow
import com.talsatix.desktop.record.RecordingTerms
import com.talsatix.desktop.record.RecordingsController
import com.talsatix.desktop.record.RecordingsUi
import com.talsatix.desktop.record.UpcomingRow
import com.talsatix.shared.library.liveStationId
import com.talsatix.shared.player.PlayableItem
import com.talsatix.ui.platform.LocalSiteOpener

import java.util.concurrent.Executor

/**
 * The recording flow: station picker, first-run consent gate and the add/edit
 * record sheet. Mount [Host] in the consuming screen's composition.
 */
class RecordFlow(
    val controller: RecordingsController,
    /** Per-account consent: the personal-recording terms are checked for the account id
     *  from [account], so a different account on this device consents fresh. */
    private val terms: RecordingTerms,
    private val account: () -> String,
    /** Executor for the consent and autostart I/O, and the main executor results are
     *  posted back to: the I/O never blocks a composition or frame. */
    private val store: Executor,
    private val main: Executor,
    val guide: GuideSource,
    /** Station choices for the picker; may be null. */
    val choices: StationChoices?,
    /** The OS autostart registration; null where there is none. */
    val autostart: AutostartSwitch?,
    val env: RecordEnv = RecordEnv(),
    /** Play handler for recordings; null where there is none. */
    val onPlay: ((RecordingRow) -> Unit)? = null,
) {
    /**
     * Null means no dialog is shown; changes only go through the methods here.
     */
    var step by mutableStateOf<RecordStep?>(null)
        private set

    /** The live station behind [item], or null when it has no station slug or no
     *  resolvable station id. */
    fun stationOf(item: PlayableItem): PickStation? {
        val slug = item.stationSlug ?: return null
        // Both a slug and a live station id are required; either missing yields null and openFor
        // does nothing.
        val id = liveStationId(item) ?: return null
        return PickStation(id, slug, item.title, item.artwork, item.source.href)
    }

    /** Open the record flow for the item's live station, if it has one. Shows
     *  the consent sheet first when the account has not accepted the terms. */
    fun openFor(item: PlayableItem) {
        val station = stationOf(item) ?: return
        begin(station, null)
    }

    /** Tap on a station's recording pill: with a running recording, edit its own schedule;
     *  without one, edit the station's first upcoming schedule. */
    fun openRecordingPill(slug: String) {
        val ui: RecordingsUi = controller.ui
        val running = ui.now.firstOrNull { it.state == RecState.RECORDING && it.stationSlug.equals(slug, true) }
        val mine = ui.upcoming.filter { it.schedule.stationSlug.equals(slug, true) }
        // With a running recording, its own schedule is read by its scheduleId, with the occurrence
        // it records ("Up next" leaves out an occurrence in progress, and a one-time schedule has
        // none next); a null scheduleId or a schedule gone falls to the station sheet below. Slugs
        // match ignoring case.
        if (running == null) mine.firstOrNull()?.let(::edit)
        else controller.scheduled(running.scheduleId ?: "", running.occurrenceStart) { row ->
            if (row != null) edit(row) else {
                // No matching schedule for the running recording: open a station sheet instead.
                begin(PickStation(running.stationId, running.stationSlug, running.stationName, running.stationLogo), null)
            }
        }
        // Neither: nothing opens.
    }

    /** Open the station picker, for callers that hold no station yet. */
    fun openPicker() {
        step = RecordStep.Picker
    }

    /** Kick off the flow: check the account-scoped consent on the store executor,
     *  then route to the consent sheet (not yet accepted, or the check failed) or
     *  straight to the record sheet. [prefill] carries a guide show (else null). */
    fun begin(station: PickStation, edit: UpcomingRow?, prefill: GuidePrefill? = null) {
        store.execute {
            // Consent is account-scoped in the terms store (IO thread): a different account
            // on this device still gets prompted.
            val needs = runCatching { !terms.accepted(account()) }.getOrDefault(true)
            // step is Compose state read by Host, so it is only written on the main executor.
            main.execute {
                step = when {
                    needs -> RecordStep.Consent(station, edit, prefill)
                    else -> RecordStep.Sheet(station, edit, prefill)
                }
            }
        }
    }

    /** Open the record flow for a guide show, prefilled with its show and time window. */
    fun openShow(t: GuideRecordTarget) {
        // The guide show's id, name and start/end times in milliseconds travel as the prefill into
        // whichever sheet opens.
        begin(PickStation(t.stationId, t.stationSlug, t.stationName, t.stationLogo, t.streamUrl), null, GuidePrefill(t.showId, t.showName, t.startMs, t.endMs))
    }

    /** Edit an existing scheduled recording. */
    fun edit(row: UpcomingRow) {
        val s = row.schedule
        begin(PickStation(s.stationId, s.stationSlug, s.stationName, s.stationLogo), row)
    }

    /** Consent given: persist it on the store executor, then open the record sheet. */
    fun accept(station: PickStation, edit: UpcomingRow?, prefill: GuidePrefill? = null) {
        store.execute {
            // Best-effort (the sheet opens even if persisting throws —
            // the next entry simply asks again).
            runCatching { terms.accept(account()) }
            // Runs whether or not persisting succeeded, so consent failures never block the sheet.
            main.execute { step = RecordStep.Sheet(station, edit, prefill) }
        }
    }

    fun close() {
        // Clearing step removes whichever dialog Host is showing.
        step = null
    }

    /** The autostart switch's state, read on the store executor and answered on
     *  main. Off without an autostart switch or when the read fails. */
    fun autostartState(done: (Boolean) -> Unit) {
        store.execute {
            // Both a missing switch and a throwing enabled() answer false, so done is always
            // called exactly once.
            val on = autostart?.runCatching { enabled() }?.getOrDefault(false) ?: false
            main.execute { done(on) }
        }
    }

    /** Apply the switch on the store executor. Failures are swallowed. */
    fun setAutostart(on: Boolean) {
        // Without a switch nothing is queued; the caller gets no result either way and can re-read
        // with autostartState.
        autostart?.let { store.execute { runCatching { it.set(on) } } }
    }

    /** Mount the flow's dialog. Call once inside the consuming screen's composition. */
    @Composable
    fun Host() {
        // The consent sheet's terms link opens through the platform site opener.
        val site = LocalSiteOpener.current
        when (val s = step) {
            null -> Unit
            // A picked station goes through begin, so the consent check still applies to picker
            // entries.
            RecordStep.Picker -> StationPickerSheet(this, ::close, { begin(it, null) })
            is RecordStep.Consent -> ConsentSheet(
                { accept(s.station, s.edit, s.prefill) },
                { site?.openUrl(TERMS_URL, true) },
                ::close,
            )
            is RecordStep.Sheet -> RecordSheet(this, s.station, s.edit, s.prefill, ::close)
        }
    }
}
