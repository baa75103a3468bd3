/*
 * Renders the note shown under an episode and checks its text for an episode that is transcribing
 * and one that is waiting. It also checks that an episode with no status gets no note at all.
 * Statuses are put straight into the queue, so nothing is ever transcribed here.
 */
package com.talsatix.desktop.transcribe

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import com.talsatix.app.direct
import com.talsatix.desktop.DesktopUi
import com.talsatix.desktop.desktopArtworkLoader
import com.talsatix.desktop.transcribe.model.ModelStore
import com.talsatix.shared.store.AccountId
import com.talsatix.ui.strings.DesktopOcStrings
import java.nio.file.Files
import kotlin.test.assertNull
import org.junit.Rule
import org.junit.Test

/** The note under an episode while it waits for or goes through transcription. */
class TranscribeNoteTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun theNoteShowsTheProgressOrTheWaitAndNothingForOtherEpisodes() {
        val dir = Files.createTempDirectory("note")
        val who = { AccountId("a") }
        val cues = CueStore(dir)
        // The policy refuses every run and each source is empty or throws, so the queue can only
        // report the statuses injected below.
        val queue = TranscribeQueue(
            who, RunPolicy({ false }, { false }, { null }, { null }, { false }), { emptyList() }, { null }, cues,
            { dir }, "m", { error("no audio") }, { error("no model") }, direct, direct,
        )
        // Running carries the percentage that the note shows, here 42.
        queue.statusForTest(mapOf("ep1" to TranscribeStatus.Running(42), "ep2" to TranscribeStatus.Waiting))
        // The store lambda throws, so the test fails if the controls ever reach for a store.
        val controls = TranscribeControls({ error("unused") }, direct, direct, direct, ModelStore(dir), {})
        val transcripts = DesktopTranscripts(controls, queue, cues, who, { _, _ -> })
        // note returns null for any episode missing from the status map.
        assertNull(transcripts.note("ep3"))
        val running = transcripts.note("ep1")!!
        val waiting = transcripts.note("ep2")!!
        // Each note is a composable lambda; DesktopUi supplies the English strings, and the Column
        // keeps the running note before the waiting one, which the node indexes below rely on.
        rule.setContent { DesktopUi(DesktopOcStrings.load("en"), desktopArtworkLoader()) { Column { running(); waiting() } } }
        val notes = rule.onAllNodesWithTag(TranscribeTestIds.NOTE)
        notes[0].assertTextEquals("Transcribing… 42%")
        notes[1].assertTextEquals("Waiting to transcribe")
        dir.toFile().deleteRecursively()
    }
}
