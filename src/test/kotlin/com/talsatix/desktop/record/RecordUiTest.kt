/*
 * Mounts the recordings UI inside DesktopUi over a real RecordingDb in a temp folder. It uses a
 * fixed clock, the UTC zone and an English locale, so times and text come out the same on every
 * run. A RecordFlow joins the recordings controller and terms, a guide that answers at once, and a
 * play callback that turns a recording into a playable item for a DesktopPlayback. The tests check
 * that a ready recording's row plays through the player, and that 12-hour times typed into the
 * record sheet are saved as 24-hour local times. They also check that the pill of a running
 * one-time recording opens its schedule with the stop strip.
 */
package com.talsatix.desktop.record

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.talsatix.app.direct
import com.talsatix.desktop.DesktopUi
import com.talsatix.desktop.awaitTrue
import com.talsatix.desktop.desktopArtworkLoader
import com.talsatix.desktop.audio.AudioTestMedia
import com.talsatix.desktop.audio.DesktopAudioEngine
import com.talsatix.desktop.audio.out.NullOutputs
import com.talsatix.desktop.platform.AppDirs
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.desktop.record.ui.EDIT_STOP_ID
import com.talsatix.desktop.record.ui.GuideSource
import com.talsatix.desktop.record.ui.PickStation
import com.talsatix.desktop.record.ui.RecordEnv
import com.talsatix.desktop.record.ui.RecordFlow
import com.talsatix.desktop.record.ui.RecordTestIds
import com.talsatix.desktop.record.ui.RecordingsSegment
import com.talsatix.desktop.record.ui.StationFacts
import com.talsatix.shared.player.PlayerTexts
import com.talsatix.shared.store.InMemoryPlaybackStore
import com.talsatix.shared.station.StationGuide
import com.talsatix.ui.strings.DesktopOcStrings
import org.junit.After
import org.junit.Rule
import org.junit.Test
import java.nio.file.Files
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.test.assertEquals

/** The Recordings segment, as the shell mounts it. */
class RecordUiTest {
    @get:Rule
    val rule = createComposeRule()

    private val dir = Files.createTempDirectory("ui")
    /**
     * One fixed instant, used as now by the engine, the controller and the RecordEnv.
     */
    private val now = Instant.parse("2030-01-07T09:58:00Z").toEpochMilli()
    private val db = RecordingDb(dir.resolve("recordings.db"))
    private val engine = RecordingEngine(AppDirs(dir, dir, dir), db, direct, clock = { now })
    private val settings = HashMap<String, String>()
    /**
     * The terms keep their state in the settings map, and accept writes to it.
     */
    private val terms = RecordingTerms({ settings[it] }, { k, v -> settings[k] = v })
    private val playback = RecordingPlayback(db, direct, direct, direct)
    /**
     * The engine finds recording files through playback.fileFor, so a recording id plays from its
     * local file.
     */
    private val engine0 = DesktopAudioEngine(NullOutputs(true), log = {}).also { it.fileFor = playback::fileFor }
    private val player = DesktopPlayback(engine0, InMemoryPlaybackStore(), PlayerTexts("", "", "", ""), localProgress = playback)

    private val flow = RecordFlow(
        controller = RecordingsController(db, engine, terms, { "acct" }, direct, direct, clock = { now }),
        terms = terms,
        account = { "acct" },
        store = direct,
        main = direct,
        guide = GuideSource { _, done -> done(StationFacts(StationGuide.EMPTY, optOut = false, refusal = null, loaded = true)) },
        choices = null,
        autostart = null,
        env = RecordEnv({ ZoneId.of("UTC") }, { Locale.ENGLISH }, { now }),
        onPlay = { r -> playback.itemOf(r)?.let(player::play) },
    )

    @After
    fun tearDown() {
        player.close()
        engine0.stop()
    }

    @Test
    fun `the recordings segment shows a ready recording and play reaches the player`() {
        AudioTestMedia.natives()
        // A 3 s WAV, written where the row below points its file path.
        val file = Files.write(dir.resolve("rec1.wav"), AudioTestMedia.wav(3.0))
        // A READY row for account "acct" that ends now, started an hour earlier, and points at the
        // WAV above.
        db.insertRecording(
            RecordingRow(
                "rec1", null, "acct", now - 3_600_000, now, "st1", "night-fm", "Night FM", null, "Late show",
                RecState.READY, null, now - 3_600_000, now, 16, 3_000, "pcm_s16le", file.toString(), false, false, 0, now,
            ),
        )
        // refresh loads the new row into the controller; without it, the segment would not list
        // the row.
        flow.controller.refresh()
        rule.setContent { DesktopUi(DesktopOcStrings.load("en"), desktopArtworkLoader()) { RecordingsSegment(flow, rememberLazyListState()) } }
        rule.onNodeWithText("Late show").assertExists()
        // Each row is tagged "recording:" plus its id, and clicking the row runs onPlay.
        rule.onNodeWithTag("recording:rec1").performClick()
        // Waits up to 15 s for the player to start the recording and move past 300 ms.
        awaitTrue(15_000) { player.now?.mediaId == "recording:rec1" && player.now?.playing == true && player.positionMs() > 300 }
        assertEquals("Late show", player.now?.title)
    }

    /** The flow's dialogs under a sheet host, in a layout of their own as the shell's body holds them. */
    private fun host() = rule.setContent { DesktopUi(DesktopOcStrings.load("en"), desktopArtworkLoader()) { BoxWithConstraints { flow.Host() } } }

    /** Types [text] key by key into the cleared field [tag]. */
    private fun type(tag: String, text: String) {
        rule.onNodeWithTag(tag).performTextClearance()
        // One character per input event, as a person types, so the fields see partial text such as
        // "4:" along the way.
        for (c in text) rule.onNodeWithTag(tag).performTextInput("$c")
    }

    @Test
    fun `a name and 12-hour times typed key by key in the record sheet are what it schedules`() {
        terms.accept("acct")
        host()
        flow.begin(PickStation("st1", "night-fm", "Night FM", null), null)
        type("record-name", "Rec A")
        type("record-end", "6:00 pm")
        type("record-start", "4:49 pm")
        val texts = listOf("record-name", "record-start", "record-end")
            .map { rule.onNodeWithTag(it).fetchSemanticsNode().config[SemanticsProperties.EditableText].text }
        // The fields keep the text exactly as typed.
        assertEquals(listOf("Rec A", "4:49 pm", "6:00 pm"), texts)
        rule.onNodeWithTag(RecordTestIds.SCHEDULE).performClick()
        val s = db.schedules("acct").single()
        // Saved as 24-hour local times: 4:49 pm becomes 16:49 and 6:00 pm becomes 18:00.
        assertEquals(listOf("Rec A", "16:49", "18:00"), listOf(s.name, s.startLocal, s.endLocal))
    }

    @Test
    fun `the pill of a running one-time recording opens its own schedule with the stop strip`() {
        terms.accept("acct")
        var saved: ScheduleResult? = null
        // Schedules a one-time recording and captures the callback's result to get the schedule
        // id.
        flow.controller.schedule(ScheduleDraft("st1", "night-fm", "Night FM", null, "UTC", "09:30", "10:30", "2030-01-07", Repeat.ONCE, 0, false, "Late show")) { saved = it }
        val start = Instant.parse("2030-01-07T09:30:00Z").toEpochMilli()
        // A RECORDING row linked to that schedule id, so the pill can find its schedule.
        db.insertRecording(
            RecordingRow(
                "rec1", (saved as ScheduleResult.Ok).id, "acct", start, start + 3_600_000, "st1", "night-fm", "Night FM", null, "Late show",
                RecState.RECORDING, null, start, 0, 0, 0, null, null, false, false, 0, start,
            ),
        )
        flow.controller.refresh()
        host()
        // Opening the pill by the station slug finds the running recording.
        DesktopRecordingPillAction(flow).open("night-fm")
        // The stop strip is shown because this recording is running.
        rule.onNodeWithTag(EDIT_STOP_ID).assertExists()
        rule.onNodeWithText("Late show").assertExists()
    }
}
