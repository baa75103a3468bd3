package com.talsatix.app.player

import com.talsatix.app.book.BookController
import com.talsatix.app.library.SavedController
import com.talsatix.app.playback.SkipController
import com.talsatix.app.playback.SleepTimer
import com.talsatix.app.playback.SoundController
import com.talsatix.app.store.LibraryController
import com.talsatix.app.transcript.TranscriptController

/** What the player surfaces use beside the player itself. */
class PlayerParts(
    val skip: SkipController,
    val sleep: SleepTimer,
    val sound: SoundController?,
    val jumpBack: JumpBack,
    val nowInfo: NowInfo,
    val book: BookController,
    val transcripts: TranscriptController,
    val library: LibraryController?,
    val saved: SavedController?,
    val record: RecordSlot?,
    val monotonicMs: () -> Long,
)
