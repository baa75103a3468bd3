package com.talsatix.shared.player

/** What the core holds now, for the host's view of it. */
data class CoreSnapshot(
    val item: PlayableItem?,
    val index: Int,
    val count: Int,
    /** The listener wants sound: playing, opening, or waiting to reconnect. */
    val playWhenReady: Boolean,
    /** Sound is coming out. */
    val audible: Boolean,
    val durationMs: Long?,
    val speed: Float,
    /** A reconnect or failure text for the listener, or null. */
    val message: String?,
    /** The live title, after the title rules. */
    val liveTitle: String?,
)

/**
 * The player: a queue of items played one at a time through one [AudioEngine]. It opens each
 * item as a new engine session and ignores events of older sessions, moves on when an item ends,
 * reconnects live streams that fail (telling [PlayerTexts.reconnecting] meanwhile) and hands
 * failed episodes to [PlayerHooks.onDemandFailed]. Every call, and [onEvent], comes on one thread;
 * [after] runs its block on that thread too and returns a cancel.
 */
class PlayerCore(
    private val engine: AudioEngine,
    private val hooks: PlayerHooks,
    private val texts: PlayerTexts,
    private val after: (Long, () -> Unit) -> () -> Unit,
) {
    /** Told after every change the listener may see. */
    var onChange: () -> Unit = {}

    /** Told each new live title (null when it clears). */
    var onLiveTitle: (String?) -> Unit = {}

    private var items: List<PlayableItem> = emptyList()
    private var index = -1
    private var session = 0L
    private var open = false
    private var ready = false
    private var audible = false
    private var seeking = false
    private var playWhenReady = false
    private var durationMs: Long? = null
    private var speed = 1f
    private var message: String? = null
    private var liveTitle: String? = null

    /** The position while no session reads it: the next start, or the paused place; null asks [PlayerHooks.resumeAt]. */
    private var held: Long? = null
    private var attempt = 0

    /** Bumped on every item load, so late callbacks of an earlier item do nothing. */
    private var loadSeq = 0
    private var retry: (() -> Unit)? = null
    private var ticker: (() -> Unit)? = null
    private var warmed: String? = null
    private var reported = false

    fun current(): PlayableItem? = items.getOrNull(index)

    fun items(): List<PlayableItem> = items

    fun snapshot() = CoreSnapshot(
        current(), index, items.size, playWhenReady, audible, durationMs, speed, message, liveTitle,
    )

    /** An engine session is open and has reported its stream. */
    fun isReady(): Boolean = open && ready

    fun positionMs(): Long = if (open && ready && !seeking) engine.positionMs() else held ?: 0L

    /** Replaces the queue and loads [start], playing it when [play]; [startMs] overrides the saved position. */
    fun setQueue(list: List<PlayableItem>, start: Int, play: Boolean, startMs: Long? = null) {
        val handover = liveHandover(list.getOrNull(start))
        leave(PositionEdge.SWITCH)
        items = list.toList()
        hooks.playlistChanged(items)
        if (items.isEmpty()) {
            index = -1
            playWhenReady = false
            engine.stop()
            changed()
        } else {
            load(start.coerceIn(0, items.lastIndex), play, startMs, handover)
        }
    }

    /** Rewrites the queue around the current item, which stays at [at]. */
    fun edit(list: List<PlayableItem>, at: Int) {
        items = list.toList()
        index = at
        hooks.playlistChanged(items)
        changed()
    }

    fun playAt(i: Int) {
        if (i !in items.indices) return
        val handover = liveHandover(items[i])
        leave(PositionEdge.SWITCH)
        load(i, true, null, handover)
    }

    fun play() {
        val item = current() ?: return
        if (playWhenReady) return
        if (open && !item.kind.isLive()) {
            playWhenReady = true
            engine.resume()
            audible = ready
            if (audible) tick()
            changed()
        } else {
            begin(false)
        }
    }

    fun pause() {
        val item = current() ?: return
        if (!playWhenReady) return
        playWhenReady = false
        message = null
        cancelTimers()
        if (open) {
            val pos = positionMs()
            if (item.kind.isLive()) {
                engine.stop()
                open = false
                held = null
            } else {
                engine.pause()
                held = pos
            }
            hooks.positionEdge(PositionEdge.PAUSE, item, pos, durationMs, false)
        }
        audible = false
        changed()
    }

    fun toggle() = if (playWhenReady) pause() else play()

    /** Stops the sound and lets the engine go; the item stays, to be played again from here. */
    fun stop() {
        val item = current() ?: return
        cancelTimers()
        if (open) {
            val pos = positionMs()
            hooks.positionEdge(PositionEdge.STOP, item, pos, durationMs, false)
            held = if (item.kind.isLive()) null else pos
        }
        open = false
        ready = false
        audible = false
        playWhenReady = false
        message = null
        engine.stop()
        changed()
    }

    fun seekTo(ms: Long) {
        val item = current() ?: return
        if (item.kind.isLive()) return
        val to = ms.coerceAtMost(durationMs ?: Long.MAX_VALUE).coerceAtLeast(0L)
        held = to
        if (open) {
            seeking = true
            engine.seek(session, to)
        }
        hooks.positionEdge(PositionEdge.SEEK, item, to, durationMs, false)
        changed()
    }

    /** Sets the speed of on-demand items; [save] false when it is only restored. */
    fun setSpeed(f: Float, save: Boolean = true) {
        speed = f
        if (current()?.kind?.isLive() != true) engine.setSpeed(f)
        if (save) hooks.speedChanged(f)
        changed()
    }

    /** Puts [fresh] in place of the current item's source and opens it at [atMs] (null: where it was). */
    fun replaceSource(fresh: PlayableItem, atMs: Long?) {
        if (index < 0) return
        val at = atMs ?: positionMs()
        items = items.toMutableList().also { it[index] = fresh }
        hooks.playlistChanged(items)
        cancelTimers()
        if (playWhenReady) {
            openAt(if (fresh.kind.isLive()) 0L else at, false)
        } else {
            held = at
            open = false
            ready = false
            engine.stop()
        }
        changed()
    }

    /** Sets where a loaded, unopened item will start. */
    fun hold(ms: Long?) {
        if (!open) held = ms
        changed()
    }

    /** Keeps the current position and lets the timers go; the engine is left to its owner. */
    fun close() {
        val item = current()
        if (item != null && open) hooks.positionEdge(PositionEdge.STOP, item, positionMs(), durationMs, false)
        cancelTimers()
        open = false
    }

    /** An engine event, on the core's thread. */
    fun onEvent(e: EngineEvent) {
        if (e.session != session || !open) return
        val item = current() ?: return
        when (e) {
            is EngineEvent.Opened -> {
                ready = true
                e.durationMs?.let { durationMs = it }
            }
            is EngineEvent.Playing -> {
                if (!playWhenReady) return
                if (attempt > 0) hooks.log("stream back after_attempts=$attempt")
                attempt = 0
                message = null
                audible = true
                tick()
            }
            is EngineEvent.Buffering -> return
            is EngineEvent.Title -> if (item.kind.isLive()) title(item, e) else return
            is EngineEvent.Seeked -> {
                seeking = false
                held = e.positionMs
            }
            is EngineEvent.Failed -> failed(item, classifyStreamError(e.facts))
            is EngineEvent.Ended ->
                if (item.kind.isLive() && !e.declaredEnd) failed(item, StreamFailure.NETWORK) else ended(item)
        }
        changed()
    }

    private fun liveHandover(next: PlayableItem?): Boolean =
        open && playWhenReady && current()?.kind?.isLive() == true && next?.kind?.isLive() == true

    /** The current item is left: its position is kept. */
    private fun leave(edge: PositionEdge) {
        val item = current() ?: return
        if (open) hooks.positionEdge(edge, item, positionMs(), durationMs, false)
        cancelTimers()
        open = false
    }

    private fun load(i: Int, play: Boolean, startMs: Long?, handover: Boolean) {
        cancelTimers()
        index = i
        loadSeq++
        val item = items[i]
        open = false
        ready = false
        audible = false
        seeking = false
        durationMs = item.durationMs
        message = null
        liveTitle = null
        attempt = 0
        warmed = null
        held = startMs
        onLiveTitle(null)
        hooks.itemChanged(item)
        if (play) {
            begin(handover)
        } else {
            playWhenReady = false
            engine.stop()
            changed()
        }
    }

    private fun begin(handover: Boolean) {
        val item = current() ?: return
        playWhenReady = true
        message = null
        val at = held
        val seq = loadSeq
        if (at != null || item.kind.isLive()) openAt(at ?: 0L, handover)
        changed()
        if (at != null || item.kind.isLive()) return
        hooks.resumeAt(item) { ms ->
            if (seq == loadSeq && playWhenReady && !open) {
                // A seek made while the saved place was read wins over it.
                openAt(held ?: ms ?: 0L, handover)
                changed()
            }
        }
    }

    private fun openAt(ms: Long, handover: Boolean) {
        val item = current() ?: return
        val live = item.kind.isLive()
        session++
        open = true
        ready = false
        audible = false
        seeking = false
        held = if (live) null else ms
        engine.setSpeed(if (live) 1f else speed)
        engine.setVolume(1f)
        engine.open(session, item.source, live, if (live) 0L else ms, handover)
    }

    private fun title(item: PlayableItem, e: EngineEvent.Title) {
        val raw = e.raw ?: joinStreamTitle(e.artist, e.title)
        val shown = when {
            raw == null -> null
            hooks.titleRulesOn() -> applyTitleRules(raw, item.title)
            else -> raw.trim().ifEmpty { null }
        }
        if (shown == liveTitle) return
        liveTitle = shown
        onLiveTitle(shown)
    }

    private fun failed(item: PlayableItem, failure: StreamFailure) {
        val at = positionMs()
        open = false
        ready = false
        audible = false
        cancelTimers()
        val seq = loadSeq
        if (item.kind.isLive()) {
            if (attempt >= MAX_RECONNECTS) {
                hooks.log("reconnect gave up attempts=$attempt failure=$failure")
                message = texts.streamUnreachable
                playWhenReady = false
                engine.stop()
                return
            }
            attempt++
            message = texts.reconnecting
            val wait = LiveReconnect.delayMs(attempt)
            hooks.log("reconnect attempt=$attempt in_ms=$wait failure=$failure")
            hooks.liveFailed(item, failure, attempt)
            retry = after(wait) {
                retry = null
                if (seq == loadSeq && playWhenReady && !open) {
                    openAt(0L, false)
                    changed()
                }
            }
        } else {
            hooks.log("episode failed at_ms=$at failure=$failure")
            hooks.onDemandFailed(item, failure, at) {
                if (seq == loadSeq && !open) {
                    message = texts.episodeUnplayable
                    playWhenReady = false
                    held = at
                    engine.stop()
                    changed()
                }
            }
        }
    }

    private fun ended(item: PlayableItem) {
        val duration = durationMs
        val pos = duration ?: positionMs()
        open = false
        ready = false
        audible = false
        cancelTimers()
        hooks.positionEdge(PositionEdge.END, item, pos, duration, true)
        hooks.itemEnded(item)
        if (current()?.id != item.id) return
        if (index + 1 < items.size) {
            load(index + 1, playWhenReady, null, false)
        } else {
            playWhenReady = false
            held = null
            engine.stop()
        }
    }

    /** Keeps the position every [TICK_MS] while audio plays, and warms the next item near the end. */
    private fun tick() {
        ticker?.invoke()
        ticker = after(TICK_MS) {
            ticker = null
            val item = current()
            if (item != null && open && audible && playWhenReady) {
                val pos = positionMs()
                hooks.positionEdge(PositionEdge.TICK, item, pos, durationMs, false)
                val next = items.getOrNull(index + 1)
                val left = durationMs?.let { it - pos }
                if (next != null && left != null && left < WARM_BEFORE_MS && warmed != next.id) {
                    warmed = next.id
                    engine.warm(next.source, next.kind.isLive())
                }
                tick()
            }
        }
    }

    private fun cancelTimers() {
        retry?.invoke()
        retry = null
        ticker?.invoke()
        ticker = null
    }

    /** Tells the hooks when sound starts or stops, then the host that something changed. */
    private fun changed() {
        val now = open && audible && playWhenReady
        if (now != reported) {
            reported = now
            hooks.isPlaying(now)
        }
        onChange()
    }

    companion object {
        const val MAX_RECONNECTS = 10
        const val TICK_MS = 10_000L
        const val WARM_BEFORE_MS = 30_000L
    }
}
