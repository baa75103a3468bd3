package com.talsatix.desktop.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.playback.AutoUpNextController
import com.talsatix.app.playback.SkipController
import com.talsatix.app.playback.SleepTimer
import com.talsatix.app.playback.SoundController
import com.talsatix.app.show.ShowPrefsStore
import com.talsatix.desktop.audio.DesktopAudioEngine
import com.talsatix.desktop.platform.OcLog
import com.talsatix.desktop.platform.OcThreads
import com.talsatix.shared.player.CoreSnapshot
import com.talsatix.shared.player.EnqueueResult
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.OnDemandRecovery
import com.talsatix.shared.player.PlayRecorder
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.PlayerCore
import com.talsatix.shared.player.PlayerTexts
import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.player.PositionRecorder
import com.talsatix.shared.player.QueueWhere
import com.talsatix.shared.player.Reading
import com.talsatix.shared.player.SeekBy
import com.talsatix.shared.player.SkipDir
import com.talsatix.shared.player.isRecording
import com.talsatix.shared.player.positionKeyOf
import com.talsatix.shared.player.songart.SongArtFetcher
import com.talsatix.shared.sources.radiobrowser.RadioBrowserSource
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.PlaybackStore
import com.talsatix.ui.platform.DeviceSettings
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The desktop player: the shared [PlayerCore] over the [DesktopAudioEngine], with the queue and
 * its auto up-next tail, the listening positions and plays kept in [store], the sound, skip and
 * sleep settings, song art, and the last queue restored per account. Its state changes on
 * [mainExecutor], where [now] is Compose state; calls from other threads are passed there.
 */
class DesktopPlayback(
    private val engine: DesktopAudioEngine,
    internal val store: PlaybackStore,
    texts: PlayerTexts,
    internal val recovery: OnDemandRecovery? = null,
    onPlay: ((PlayableItem, Long) -> Unit)? = null,
    private val account: () -> AccountId = { AccountId.DEVICE },
    private val onPlayingChanged: (Boolean) -> Unit = {},
    internal val localProgress: LocalProgress? = null,
    songArtFetcher: (((String) -> Unit) -> SongArtFetcher)? = null,
    private val songArtEnabled: () -> Boolean = { true },
    radioBrowserFeeds: RadioBrowserSource? = null,
    mainExecutor: Executor = OcThreads.main,
    storeExecutor: Executor = OcThreads.store,
    private val isMainThread: () -> Boolean = OcThreads::isMainThread,
    private val onLine: (String) -> Unit = { OcLog.line("OcPlay", it) },
) : PlaybackPort {
    internal val main: Executor = mainExecutor
    internal val storeLane: Executor = storeExecutor
    internal val netLane: Executor get() = OcThreads.net
    internal val radioBrowser: RadioBrowserSource? = radioBrowserFeeds

    private val timer = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "oc-player-timer").apply { isDaemon = true }
    }

    /** Runs [block] on [main] after [ms]; the returned cancel, called on [main], keeps it from running. */
    private fun after(ms: Long, block: () -> Unit): () -> Unit {
        val live = AtomicBoolean(true)
        val f = timer.schedule({ main.execute { if (live.get()) block() } }, ms, TimeUnit.MILLISECONDS)
        return {
            live.set(false)
            f.cancel(false)
        }
    }

    private val hooks = DesktopPlaybackHooks(this)
    internal val core = PlayerCore(engine, hooks, texts, ::after)
    internal val recorder = PositionRecorder(::savePosition)
    internal val plays: PlayRecorder? = onPlay?.let { PlayRecorder(it, storeLane, System::currentTimeMillis) }

    /** The queue as the core last told it. */
    internal var playlist: List<PlayableItem> = emptyList()

    /** The items auto up-next appended, at the queue's end; they join the queue proper once played. */
    internal val tail = QueueTail()

    /** The tail last offered, put back when the queue is replaced. */
    internal var offered: List<PlayableItem> = emptyList()

    /** Asked to refresh auto up-next: "item" when an item becomes current, "end" when one ends. */
    var tailTrigger: (reason: String) -> Unit = {}
    var autoUpNextActions: AutoUpNextController? = null

    private val device = object : DeviceSettings {
        override fun get(key: String): String? = runCatching { store.setting(AccountId.DEVICE, key) }.getOrNull()

        override fun put(key: String, value: String) {
            runCatching { store.putSetting(AccountId.DEVICE, key, value, false) }
        }
    }
    private lateinit var applier: DesktopSoundApplier
    private val soundController = SoundController({ applier }, device, storeLane, main, ::log)
    val sound: SoundController? get() = soundController
    val skip = SkipController(device, storeLane, main)
    val sleep = SleepTimer(::after) { core.pause() }
    val showPrefs = ShowPrefsStore(store, ::resolveAccount)

    /** The speed the listener chose; a show's own speed plays over it. */
    private var baseSpeed = 1f
    internal val showPlayback = ShowPlayback(showPrefs, storeLane, main, core::current, { baseSpeed }) {
        core.setSpeed(it, save = false)
    }
    val monotonicMs: () -> Long = { System.nanoTime() / 1_000_000L }

    private var songCover: String? = null
    private val songArt = songArtFetcher?.invoke { url ->
        songCover = url
        hooks.songArtChanged()
    }

    /** True while the queue shown is the one restored at start, not played yet. */
    private var restored = false
    private var snap: CoreSnapshot by mutableStateOf(core.snapshot())

    override var now: NowState? by mutableStateOf(null)
        private set
    override val queueCurrent: Int get() = snap.index
    override val queueCount: Int get() = snap.count
    override val queueItems: List<PlayableItem> get() = playlist
    val previousItem: PlayableItem? get() = snap.item?.let { playlist.getOrNull(snap.index - 1) }

    /** The id of the item playing, or null while nothing plays. */
    val playingId: String? get() = snap.item?.id?.takeIf { snap.playWhenReady }

    init {
        applier = DesktopSoundApplier(engine, device, storeLane, main, soundController)
        engine.listener = { e -> main.execute { core.onEvent(e) } }
        core.onChange = ::refresh
        core.onLiveTitle = { title ->
            songCover = null
            songArt?.lookup(title?.takeIf { titleRules() })
        }
        skip.load()
        storeLane.execute {
            val speed = runCatching { store.setting(resolveAccount(), SPEED_SETTING) }.getOrNull()?.toFloatOrNull()
            if (speed != null) main.execute {
                baseSpeed = speed
                core.setSpeed(speed, save = false)
            }
        }
    }

    // ---- PlaybackPort ------------------------------------------------------------------------

    override fun nowItem(): PlayableItem? = snap.item

    override fun positionMs(): Long = core.positionMs()

    override fun play(items: List<PlayableItem>, start: Int) = onMain {
        restored = false
        tail.clear()
        core.setQueue(items, start, true)
    }

    fun play(item: PlayableItem) = play(listOf(item), 0)

    /** Plays [item] now, in front of the rest of the queue. */
    override fun playNow(item: PlayableItem) = onMain {
        val current = core.current()
        if (current == null || restored) return@onMain play(listOf(item), 0)
        if (current.id == item.id) return@onMain core.play()
        val list = core.items().filter { it.id != item.id }.toMutableList()
        val at = list.indexOfFirst { it.id == current.id }
        list.add(at + 1, item)
        tail.promote(item.id)
        core.edit(list, at)
        core.playAt(at + 1)
    }

    override fun playAt(index: Int) = onMain { core.playAt(index) }

    /** Goes back to the item before; on the first one, back to its start. */
    override fun playPrevious() = onMain {
        if (snap.index > 0) core.playAt(snap.index - 1) else core.seekTo(0L)
    }

    override fun toggle() = onMain { core.toggle() }

    override fun stop() = onMain { core.stop() }

    override fun seekTo(positionMs: Long, by: SeekBy) = onMain {
        log("seek to_ms=$positionMs by=$by")
        core.seekTo(positionMs)
    }

    override fun setSpeed(speed: Float) = onMain {
        if (snap.item?.kind?.isLive() == true) return@onMain
        baseSpeed = speed
        core.setSpeed(speed)
    }

    /** Skips back or forward by the skip lengths. */
    override fun skip(dir: SkipDir) = onMain {
        val lengths = skip.ui
        val by = if (dir == SkipDir.BACK) -lengths.backSeconds * 1_000L else lengths.forwardSeconds * 1_000L
        core.seekTo(core.positionMs() + by)
    }

    // ---- the queue ---------------------------------------------------------------------------

    /** Adds [item] next or last (before the tail); [done] tells FULL at [QUEUE_CAP] items. */
    fun enqueue(item: PlayableItem, where: QueueWhere, done: (EnqueueResult) -> Unit) = onMain {
        val current = core.current()
        if (current == null) {
            core.setQueue(listOf(item), 0, false)
            return@onMain done(EnqueueResult.OK)
        }
        if (current.id == item.id) return@onMain done(EnqueueResult.OK)
        val list = core.items().filter { it.id != item.id }.toMutableList()
        if (list.count { it.id !in tail } >= QUEUE_CAP) return@onMain done(EnqueueResult.FULL)
        tail.promote(item.id)
        val at = list.indexOfFirst { it.id == current.id }
        val end = list.indexOfFirst { it.id in tail }.takeIf { it >= 0 } ?: list.size
        list.add(if (where == QueueWhere.NEXT) at + 1 else end, item)
        core.edit(list, at)
        done(EnqueueResult.OK)
    }

    /** Auto up-next offers [items] as the queue's tail. */
    fun setLibraryTail(items: List<PlayableItem>) = onMain {
        offered = items
        applyTail(items)
    }

    fun tailIds(): Set<String> = tail.ids()

    /** Puts [items] as the queue's tail, after the items the listener queued. */
    internal fun applyTail(items: List<PlayableItem>) {
        val current = core.current() ?: return
        val list = core.items()
        val own = list.filter { it.id !in tail || it.id == current.id }
        val fresh = items.filter { i -> own.none { it.id == i.id } }
        tail.set(fresh.map { it.id })
        core.edit(own + fresh, own.indexOfFirst { it.id == current.id })
    }

    /** The current item, once it plays, is no longer tail. */
    internal fun promoteCurrent() {
        val id = core.current()?.id ?: return
        if (tail.promote(id)) saveQueue(playlist)
    }

    /** The queue kept on the server arrived: it is taken when nothing is loaded, else its new items go last. */
    fun adoptRemote(items: List<PlayableItem>) = onMain {
        if (core.current() == null || restored) {
            restored = items.isNotEmpty()
            core.setQueue(items, 0, false)
        } else {
            val list = core.items().toMutableList()
            val at = list.indexOfFirst { it.id == core.current()?.id }
            items.filter { i -> list.none { it.id == i.id } }.forEach { list.add(it) }
            core.edit(list, at)
        }
    }

    // ---- restore -----------------------------------------------------------------------------

    /** Loads [account]'s last queue, at its last item and position, without playing; nothing happens while something else is loaded. */
    fun restoreLast(account: AccountId) = onMain {
        if (core.current() != null && !restored) return@onMain
        storeLane.execute {
            val items = runCatching { store.queueOf(account) }.getOrDefault(emptyList())
            val last = runCatching { store.setting(account, LAST_SETTING) }.getOrNull()
            main.execute { restore(items, last) }
        }
    }

    private fun restore(items: List<PlayableItem>, last: String?) {
        if (core.current() != null && !restored || items.isEmpty()) return
        restored = true
        tail.clear()
        val at = items.indexOfFirst { it.id == last }.coerceAtLeast(0)
        core.setQueue(items, at, false)
        val item = items[at]
        hooks.resumeAt(item) { ms -> if (core.current()?.id == item.id && !snap.playWhenReady) core.hold(ms) }
    }

    /** Positions arrived by sync for [account]: an item that is loaded but not playing takes its new position. */
    fun resume(account: AccountId) = onMain {
        val item = core.current() ?: return@onMain
        if (snap.playWhenReady || account != resolveAccount()) return@onMain
        hooks.resumeAt(item) { ms -> if (core.current()?.id == item.id && !snap.playWhenReady) core.hold(ms) }
    }

    /** The queue stored for the library account changed by sync: it is loaded if nothing else is. */
    fun adoptStored() = restoreLast(resolveAccount())

    /** Keeps the position and lets the timers go; the engine is stopped by its owner. */
    fun close() {
        val done = CountDownLatch(1)
        onMain {
            core.close()
            sleep.cancel()
            songArt?.close()
            done.countDown()
        }
        done.await(2, TimeUnit.SECONDS)
        timer.shutdownNow()
    }

    // ---- for the hooks -----------------------------------------------------------------------

    /** Republishes [now] from the core; on [main]. */
    internal fun refresh() {
        val s = core.snapshot()
        if (s.playWhenReady) restored = false
        val wasPlaying = now?.playing == true
        snap = s
        now = s.item?.let { item ->
            val live = item.kind.isLive()
            NowState(
                mediaId = item.id,
                kind = item.kind,
                title = item.title,
                subtitle = s.message ?: s.liveTitle ?: item.subtitle,
                artwork = item.artwork,
                songArtwork = songCover?.takeIf { live },
                playing = s.playWhenReady,
                durationMs = s.durationMs,
                speed = if (live) 1f else s.speed,
                speedAllowed = !live && engine.speedCapable,
                restored = restored,
            )
        }
        if (s.playWhenReady != wasPlaying) onPlayingChanged(s.playWhenReady)
    }

    internal fun resolveAccount(): AccountId = account()

    internal fun wallMs(): Long = System.currentTimeMillis()

    internal fun log(line: String) = onLine(line)

    internal fun titleRules(): Boolean = songArtEnabled()

    internal fun saveQueue(items: List<PlayableItem>) {
        val account = resolveAccount()
        val kept = items.filter { it.id !in tail || it.id == core.current()?.id }
        storeLane.execute {
            val result = runCatching { store.putQueue(account, kept).name }.getOrDefault("FAILED")
            if (result != "COMMITTED") log("queue saved result=$result")
        }
    }

    internal fun saveLastPlayed(item: PlayableItem) {
        val account = resolveAccount()
        storeLane.execute { runCatching { store.putSetting(account, LAST_SETTING, item.id, true) } }
    }

    /** Keeps a position: recordings in [localProgress], anything else with a key in the store. */
    private fun savePosition(r: Reading, completed: Boolean) {
        val key = positionKeyOf(r.item) ?: return
        val account = resolveAccount()
        storeLane.execute {
            if (isRecording(r.item)) {
                runCatching { localProgress?.save(r.item.id.removePrefix("recording:"), r.positionMs) }
                return@execute
            }
            val input = PositionInput(key.kind, key.id, r.positionMs, r.durationMs, completed)
            val result = runCatching { store.putPosition(account, input).name }.getOrDefault("FAILED")
            if (result != "COMMITTED") log("position saved result=$result")
        }
    }

    private fun onMain(block: () -> Unit) {
        if (isMainThread()) block() else main.execute(block)
    }

    /** The ids of the queue's tail; read from any thread. */
    internal class QueueTail {
        @Volatile
        private var set: Set<String> = emptySet()

        operator fun contains(id: String) = id in set

        fun ids(): Set<String> = set

        fun set(ids: List<String>) {
            set = ids.toSet()
        }

        fun clear() = set(emptyList())

        /** [id] leaves the tail; true when it was in it. */
        fun promote(id: String): Boolean {
            if (id !in set) return false
            set = set - id
            return true
        }
    }

    companion object {
        const val QUEUE_CAP = 200
        const val SPEED_SETTING = "playback.speed"
        const val LAST_SETTING = "playback.last"
    }
}
