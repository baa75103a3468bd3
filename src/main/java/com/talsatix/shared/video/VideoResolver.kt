package com.talsatix.shared.video

import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor

/**
 * What a screen needs to find the video of an item on the content server: its [transport], the
 * [background] executor to ask on, the [ui] executor to answer on, the wall [clock] and the [log].
 */
class VideoResolver(
    val transport: SyncTransport,
    val background: Executor,
    val ui: Executor,
    val clock: () -> Long,
    val log: (String) -> Unit,
)
