/*
 * Desktop entry point: `main` runs the packaging self-test or takes the single-instance lock, then
 * builds the long-lived services (audio engine, playback, downloads, recording, station catalogue,
 * Home, local search, transcripts, volume) and wires them to each other through callbacks and
 * `AtomicReference` slots that are filled once their targets exist. It then runs the Compose
 * application loop, whose content keeps the window, tray, panel and OS media session in step with
 * playback. Code outside Compose reaches the UI only through hooks that post onto `OcThreads.main`
 * and bump integer ticks that the composition reads. When the loop ends, `main` closes the
 * services in a fixed order, releases the lock and closes the log.
 */
package com.talsatix.desktop

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import coil3.ImageLoader
import coil3.PlatformContext
import com.talsatix.app.artwork.CoilLogoCache
import com.talsatix.app.artwork.LogoPrefetcher
import com.talsatix.app.artwork.storeLogoSources
import com.talsatix.app.catalog.StationCatalogController
import com.talsatix.app.home.HomeUi
import com.talsatix.app.home.StoreHomeSettings
import com.talsatix.app.home.StoreScreenCache
import com.talsatix.app.player.VideoSessionHost
import com.talsatix.app.search.LocalCatalogViews
import com.talsatix.app.search.SourceRbFallback
import com.talsatix.app.station.OpenHost
import com.talsatix.app.taste.StoreTasteSettings
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.LocalTextFocus
import com.talsatix.app.ui.OcSheetHost
import com.talsatix.desktop.audio.DesktopAudioEngine
import com.talsatix.desktop.audio.DesktopVolume
import com.talsatix.desktop.audio.ffmpeg.Natives
import com.talsatix.desktop.audio.out.JavaSoundOutputs
import com.talsatix.desktop.audio.out.NullOutputs
import com.talsatix.desktop.audio.spectrum.PcmSpectrum
import com.talsatix.desktop.download.DesktopDownloads
import com.talsatix.desktop.download.DesktopPodcast
import com.talsatix.desktop.download.buildDesktopPodcast
import com.talsatix.desktop.gallery.Gallery
import com.talsatix.desktop.home.DesktopHome
import com.talsatix.desktop.location.DesktopLocationSource
import com.talsatix.desktop.location.osLocatorFor
import com.talsatix.desktop.media.MediaCommand
import com.talsatix.desktop.media.NoOsMedia
import com.talsatix.desktop.media.OsMedia
import com.talsatix.desktop.media.mpris.raiseRunning
import com.talsatix.desktop.media.osMediaState
import com.talsatix.desktop.media.runCommand
import com.talsatix.desktop.notify.NoNotifier
import com.talsatix.desktop.notify.Notifier
import com.talsatix.desktop.packaging.SelfTest
import com.talsatix.desktop.packaging.SelfTestArgs
import com.talsatix.desktop.platform.AppDirs
import com.talsatix.desktop.platform.DesktopSiteOpener
import com.talsatix.desktop.platform.InstanceLock
import com.talsatix.desktop.platform.NativeDirs
import com.talsatix.desktop.platform.OcLog
import com.talsatix.desktop.platform.OcThreads
import com.talsatix.desktop.platform.VolumePrefs
import com.talsatix.desktop.platform.WindowMode
import com.talsatix.desktop.platform.WindowPrefs
import com.talsatix.desktop.platform.WmClass
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.desktop.player.LocalProgress
import com.talsatix.desktop.record.DesktopFeatures
import com.talsatix.desktop.record.DesktopRecording
import com.talsatix.desktop.record.buildDesktopRecording
import com.talsatix.desktop.record.ui.RecordFlow
import com.talsatix.desktop.search.DesktopLocalSearch
import com.talsatix.desktop.search.LocalIndex
import com.talsatix.desktop.session.AccountStripHost
import com.talsatix.desktop.session.DesktopApp
import com.talsatix.desktop.session.HeaderAccount
import com.talsatix.desktop.session.HeaderItem
import com.talsatix.desktop.session.HeaderMenu
import com.talsatix.desktop.session.HeaderMenuPanel
import com.talsatix.desktop.session.HeaderMenuState
import com.talsatix.desktop.session.StripAction
import com.talsatix.desktop.session.StripModel
import com.talsatix.desktop.session.headerOf
import com.talsatix.desktop.session.perform
import com.talsatix.desktop.shell.DesktopHistory
import com.talsatix.desktop.shell.DesktopShell
import com.talsatix.desktop.shell.DesktopSkipSettings
import com.talsatix.desktop.shell.DesktopYou
import com.talsatix.desktop.shell.DevCapture
import com.talsatix.desktop.shell.DevEscSelftest
import com.talsatix.desktop.shell.DevPlayFirst
import com.talsatix.desktop.shell.HistoryInput
import com.talsatix.desktop.shell.LocalWindowShown
import com.talsatix.desktop.shell.LinkClipboard
import com.talsatix.desktop.shell.ShortcutsHandle
import com.talsatix.desktop.shell.chrome.ChromeFlags
import com.talsatix.desktop.shell.chrome.ChromePlatform
import com.talsatix.desktop.shell.chrome.ModeSwitch
import com.talsatix.desktop.shell.chrome.WindowChrome
import com.talsatix.desktop.shell.chrome.chromeFlags
import com.talsatix.desktop.shell.chrome.frameDrawsBorder
import com.talsatix.desktop.shell.chrome.installMacChrome
import com.talsatix.desktop.shell.chrome.panelChromeFlags
import com.talsatix.desktop.shell.chrome.rememberNativeRound
import com.talsatix.desktop.shell.chrome.windowPositionIfOnScreen
import com.talsatix.desktop.shell.historyButtons
import com.talsatix.desktop.shell.panel.HideReason
import com.talsatix.desktop.shell.panel.PanelController
import com.talsatix.desktop.shell.panel.PanelWindow
import com.talsatix.desktop.shell.panel.Session
import com.talsatix.desktop.shell.panel.WindowModeState
import com.talsatix.desktop.shell.panel.markToolWindow
import com.talsatix.desktop.shell.panel.panelSession
import com.talsatix.desktop.shell.panel.panelSupported
import com.talsatix.desktop.store.DesktopCatalogFiles
import com.talsatix.desktop.store.DesktopLibrary
import com.talsatix.desktop.store.PersistedHomeSettings
import com.talsatix.desktop.store.desktopPlaySink
import com.talsatix.desktop.transcribe.DesktopTranscripts
import com.talsatix.desktop.transcribe.buildDesktopTranscripts
import com.talsatix.desktop.tray.CloseAction
import com.talsatix.desktop.tray.NoTray
import com.talsatix.desktop.tray.Tray
import com.talsatix.desktop.tray.TrayCommand
import com.talsatix.desktop.tray.TrayQuick
import com.talsatix.desktop.tray.TrayResume
import com.talsatix.desktop.tray.closeAction
import com.talsatix.desktop.tray.menu.MenuRow
import com.talsatix.desktop.tray.menu.TrayMenuState
import com.talsatix.desktop.tray.menu.TrayMenuWindow
import com.talsatix.desktop.tray.runQuickPick
import com.talsatix.desktop.tray.trayQuickOf
import com.talsatix.desktop.video.DesktopVideo
import com.talsatix.desktop.video.LocalVideoEmbed
import com.talsatix.desktop.video.desktopVideoSession
import com.talsatix.shared.catalog.stations.StationCatalogReader
import com.talsatix.shared.catalog.stations.StationCatalogService
import com.talsatix.shared.download.showFetchOf
import com.talsatix.shared.nearby.parsePoint
import com.talsatix.shared.player.OnDemandRecovery
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlayerTexts
import com.talsatix.shared.player.RefreshResult
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.parseRefresh
import com.talsatix.shared.player.parseSafeMediaUrl
import com.talsatix.shared.player.playableId
import com.talsatix.shared.player.refreshRequest
import com.talsatix.shared.player.songart.SongArtCache
import com.talsatix.shared.player.songart.SongArtFetcher
import com.talsatix.shared.sources.DeezerDirect
import com.talsatix.shared.sources.HttpSourceTransport
import com.talsatix.shared.sources.Source
import com.talsatix.shared.sources.SourceUserAgent
import com.talsatix.shared.sources.radiobrowser.RadioBrowserSource
import com.talsatix.shared.sources.radiobrowser.RbStation
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LazyPlaybackStore
import com.talsatix.shared.sync.ListeningApply
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.sync.UnreachableReason
import com.talsatix.shared.video.VideoResolver
import com.talsatix.shared.video.VideoSession
import com.talsatix.shared.video.VideoState
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.log.UiLogSink
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.DesktopOcStrings
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import java.awt.datatransfer.StringSelection
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.awt.event.WindowStateListener
import java.io.File
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JOptionPane
import kotlin.system.exitProcess

/**
 * Avisa de que la app ya está abierta, en el idioma elegido; sin pantalla,
 * lo escribe en la consola.
 */
private fun showAlreadyOpen() {
    // Runs before `main` loads its own strings, so it reads `OC_DESKTOP_LOCALE` and loads the
    // string table itself.
    val strings = DesktopOcStrings.load(chooseLocale(System.getenv("OC_DESKTOP_LOCALE")))
    val message = strings.text(OcStr.desktop_app_already_running)
    // Without a display, a Swing dialog cannot be created, so the message is only printed.
    if (GraphicsEnvironment.isHeadless()) {
        println(message)
    } else {
        // A null parent centres the dialog on screen; the call is modal and returns only once the
        // user dismisses it, after which the second launch goes on to exit.
        JOptionPane.showMessageDialog(null, message, "TalsaTix", JOptionPane.INFORMATION_MESSAGE)
    }
}

/** Versión empaquetada en ocversion.txt, o "0.0.0-dev" si el recurso no está. */
private fun appVersion(): String =
    object {}.javaClass.getResourceAsStream("/ocversion.txt")?.use {
        // The resource is read from the classpath root as UTF-8, and `trim` drops any trailing
        // newline, so a file holding "1.2.3\n" yields "1.2.3".
        it.readBytes().toString(Charsets.UTF_8).trim()
    } ?: "0.0.0-dev"

/** Reproduce una URL de prueba si pasa el filtro de URLs seguras; si no, registra el rechazo. */
fun playDev(playback: DesktopPlayback, raw: String) {
    // Only URLs that `parseSafeMediaUrl` accepts reach the player; a rejected one is logged with
    // its reason and nothing plays.
    when (val r = parseSafeMediaUrl(raw)) {
        is SafeMediaUrlResult.Ok -> {
            // The id is built from the RADIO kind and the fixed key "dev", so every dev play uses
            // the same id; the URL's host and the URL itself go into the item.
            val item = PlayableItem(playableId(PlayableKind.RADIO, "dev"), PlayableKind.RADIO, r.url.host, null, r.url)
            // A one-item queue starting at index 0, which replaces whatever was queued.
            playback.play(listOf(item), 0)
        }
        is SafeMediaUrlResult.Rejected -> OcLog.line("OcDesktop", "dev play refused reason=${r.reason}")
    }
}

/** La ventana se ve y no está minimizada. */
private fun FrameWindowScope.windowShowing(): Boolean =
    window.isShowing && (window.extendedState and java.awt.Frame.ICONIFIED) == 0

/** Muestra la ventana (o el panel, en modo panel) y pide traerla al frente. */
internal fun showWindow(
    modeState: WindowModeState, panel: PanelController, raiseTick: MutableIntState,
    windowShown: MutableState<Boolean>, anchor: Point?,
) {
    // Uses the effective mode, so a chosen panel mode that the session cannot support behaves as a
    // window.
    if (modeState.effective == WindowMode.PANEL) {
        // An already visible panel is only raised; a hidden one is shown at `anchor`, or wherever
        // the controller chooses when the anchor is null.
        if (panel.shown) raiseTick.intValue++ else panel.show(anchor)
    } else {
        // Setting the flag first and bumping the tick second means the raise effect, keyed on both
        // values, re-runs even when the window was already shown.
        windowShown.value = true
        raiseTick.intValue++
    }
}

/** Publica al SO el estado de lo que suena y actualiza la bandeja. */
internal fun osPush(
    playback: DesktopPlayback,
    volume: DesktopVolume,
    osMedia: MutableState<OsMedia>,
    lib: DesktopLibrary,
    trayResume: TrayResume,
    recording: DesktopRecording?,
    trayQuickNow: AtomicReference<TrayQuick>,
    tray: MutableState<Tray>,
    windowShown: MutableState<Boolean>,
) {
    // Read once so that every field passed below describes the same current item.
    val now = playback.now
    // An item marked `restored` is reported to the OS as no item; position, queue index, queue
    // size and whether there is a previous item are taken at the same moment.
    val base = osMediaState(
        if (now?.restored == true) null else now,
        playback.positionMs(),
        playback.queueCurrent,
        playback.queueCount,
        playback.previousItem != null,
        System.nanoTime(),
    )
    // A muted player reports volume 0.0 whatever the level; unmuted, the float level is widened to
    // a double, so a level of 0.5 is published as 0.5.
    val snapshot = base.copy(volume = if (volume.muted) 0.0 else volume.level.toDouble())
    osMedia.value.publish(snapshot)

    // The tray's quick list is built from the library view, the latest rows and the resume entry,
    // timed by the wall clock; the recordings flag is set only when recording was built.
    val quick = trayQuickOf(
        view = lib.library.view,
        latest = lib.latest.rows(),
        resume = trayResume.current(),
        nowMs = System.currentTimeMillis(),
    ).copy(recordings = recording != null)
    // Kept so that a later tray pick, run on the main thread, resolves its key against the same
    // list the tray is showing.
    trayQuickNow.set(quick)
    // The tray gets the same snapshot as the OS media session, together with the current window
    // visibility.
    tray.value.update(snapshot, windowShown = windowShown.value, quick = quick)
}

/**
 * Alterna entre el diseño ancho y el compacto: guarda la geometría del modo
 * saliente y aplica la del entrante. La posición guardada solo se usa si cae en
 * pantalla; el diseño ancho sin posición válida se centra.
 */
private fun switchWide(
    windowState: WindowState,
    prefsRef: AtomicReference<WindowPrefs>,
    modeState: WindowModeState,
    workArea: Rectangle,
    windowHeightDp: Int,
    on: Boolean,
) {
    // 1) Recordar la geometría del modo SALIENTE.
    val pos = windowState.position
    // A position that is not specified is not saved, so the stored geometry of the outgoing mode
    // is left unchanged.
    if (pos.isSpecified) {
        // The outgoing mode is the opposite of `on`: switching to wide saves the compact geometry,
        // and switching to compact saves the wide one, including whether it was maximised.
        prefsRef.updateAndGet {
            it.withGeometry(
                wide = !on,
                x = pos.x.value.toInt(),
                y = pos.y.value.toInt(),
                w = windowState.size.width.value.toInt(),
                h = windowState.size.height.value.toInt(),
                maximised = windowState.placement == WindowPlacement.Maximized,
            )
        }
    }
    // 2) Conmutar y aplicar el ENTRANTE (de-maximizar SIEMPRE primero).
    if (on) {
        // The saved wide size is passed through `WindowPrefs.wideSize` together with the work
        // area, and then applied as the floating size.
        modeState.chooseWide(true)
        val geo = prefsRef.get().wideBounds
        val (w, h) = WindowPrefs.wideSize(geo, workArea.width, workArea.height)
        windowState.placement = WindowPlacement.Floating
        windowState.size = DpSize(w.dp, h.dp)
        // The saved position is used only when both x and y exist and `windowPositionIfOnScreen`
        // accepts them; otherwise the wide window is centred.
        windowState.position = geo.x?.let { x -> geo.y?.let { y -> windowPositionIfOnScreen(x, y) } }
            ?: WindowPosition.Aligned(Alignment.Center)
    } else {
        modeState.chooseWide(false)
        windowState.placement = WindowPlacement.Floating
        // The compact layout always has a fixed 480dp width; only its height comes from the
        // caller.
        windowState.size = DpSize(480.dp, windowHeightDp.dp)
        // When the saved compact position is missing or off screen, `windowState.position` is not
        // assigned, so the window stays where it currently is instead of being centred.
        prefsRef.get().let { p ->
            p.x?.let { x -> p.y?.let { y -> windowPositionIfOnScreen(x, y) } }?.let { windowState.position = it }
        }
    }
    // Logs which layout is now active.
    OcLog.line("OcWindow", "layout=${if (on) "wide" else "compact"}")
}

/**
 * Switches between the floating window and the tray-attached panel. Because `applicationContent`
 * keys the `Window` on panel mode, choosing a new mode recreates the window with the new chrome.
 */
private fun switchMode(
    windowShown: MutableState<Boolean>,
    modeState: WindowModeState,
    panel: PanelController,
    m: WindowMode,
) {
    // Ocultar la ventana antes de cambiar de modo.
    windowShown.value = false
    // The choice is made while the window is hidden, so the old chrome is not seen re-rendering
    // before the window is recreated.
    modeState.choose(m)
    // The panel appears with no anchor, so the controller places it; window mode simply makes the
    // window visible again.
    if (m == WindowMode.PANEL) panel.show(null) else windowShown.value = true
}

private fun logPlayEvent(line: String) {
    OcLog.line("OcPlay", line)
}

private fun logPlayStatus(line: String) {
    OcLog.line("OcPlay", line)
}

/** Programa [run] tras [delay] ms en el hilo de sync; devuelve cómo cancelarlo. */
private fun scheduleCancelable(delay: Long, run: Runnable): () -> Unit {
    // The returned lambda calls `cancel(false)`, which stops a task that has not started yet and
    // does not interrupt one that is already running.
    val f = OcThreads.sync.schedule(run, delay, TimeUnit.MILLISECONDS)
    return { f.cancel(false) }
}

/** Buscador de carátulas de canciones, con acceso directo y caché. */
internal fun songArtFetcher(
    songArtLive: SyncTransport,
    songArtDirect: DeezerDirect,
    songArtCache: SongArtCache,
    onCover: (String) -> Unit,
) = SongArtFetcher(
    songArtLive, OcThreads.net, OcThreads.main,
    { t, r -> scheduleCancelable(t, r) },
    onCover,
    { OcLog.line("OcPlay", it) },
).also {
    // The direct source and the cache are attached after construction, so every fetcher that this
    // builds shares the single `songArtCache` passed in by `main`.
    it.direct = songArtDirect
    it.cache = songArtCache
}

private fun onPlayingChanged(app: DesktopApp, playing: Boolean) {
    // Forwards the playing state to the app's runner.
    app.runner.playing(playing)
}

private fun logVideoEvent(line: String) {
    OcLog.line("OcVideo", line)
}

private fun logVideoStatus(line: String) {
    OcLog.line("OcVideo", line)
}

private fun setSyncRunning(lib: DesktopLibrary, v: Boolean) {
    // Sets the sync flag on the library state.
    lib.library.syncRunning = v
}

/** Refresca la fuente del ítem en el hilo de sync (el intercambio bloquea). */
private fun refreshSource(
    downloadsApi: SyncTransport,
    item: PlayableItem,
    done: (RefreshResult, PlayableItem?) -> Unit,
) {
    // The whole refresh, including the blocking exchange and the `done` call, runs on the sync
    // thread, so `done` must hop to the main thread itself before touching UI state.
    OcThreads.sync.execute {
        val req = refreshRequest(item)
        // Items for which `refreshRequest` builds no request are reported as SKIPPED with no fresh
        // item, and nothing is sent.
        if (req == null) {
            done(RefreshResult.SKIPPED, null)
        } else {
            // Any exception thrown by the exchange is mapped to a CONNECTION unreachable answer,
            // so `parseRefresh` still runs and `done` is still called.
            val answer = try {
                downloadsApi.exchange(req)
            } catch (e: Exception) {
                SyncAnswer.Unreachable(UnreachableReason.CONNECTION)
            }
            // The result is computed against the current wall-clock time; `fresh` is the updated
            // item that `parseRefresh` returns, or null.
            val (result, fresh) = parseRefresh(item, answer, System.currentTimeMillis())
            done(result, fresh)
        }
    }
}

private fun logDownload(line: String) {
    OcLog.line("OcDownload", line)
}

private fun playItem(playback: DesktopPlayback, item: PlayableItem) {
    // Plays the item as a queue of one.
    playback.play(listOf(item), 0)
}

/** Primero el archivo de la grabación en curso y, si no, lo ya bajado. */
private fun recordingFileFor(r: DesktopRecording, downloaded: (String) -> Path?, address: String): Path? =
    r.playback.fileFor(address) ?: downloaded(address)

private fun logTagged(tag: String, line: String) {
    // Writes the line to the log under the given tag.
    OcLog.line(tag, line)
}

private fun saveLogosPrefetchAt(app: DesktopApp, at: Long) {
    // The time is stored as decimal text under the device account, in the same "logos.prefetch.at"
    // key that the logo prefetcher in `main` reads back as its last run.
    app.store.putSetting(AccountId.DEVICE, "logos.prefetch.at", at.toString(), false)
}

/** Aplica la política de la fuente seguida (un fallo se ignora) y arranca el catálogo. */
private fun startCatalog(catalogController: StationCatalogController, lib: DesktopLibrary) {
    // A failure in refreshing the followed source's policy is swallowed, so the catalogue still
    // starts.
    runCatching { lib.followed?.refreshPolicy() }
    // Called on the network thread by `main`; the same `onStart` is also run every 30 minutes by
    // the catalogue scheduler.
    catalogController.onStart()
}

private fun logTaggedLine(tag: String, line: String) {
    OcLog.line(tag, line)
}

private fun rememberStation(app: DesktopApp, rb: RbStation) {
    // A failure to store the station is ignored.
    runCatching { app.store.rememberRbStation(rb) }
}

/** El archivo descargado del ítem, solo si existe. */
private fun downloadedFile(downloads: DesktopDownloads, itemId: String): File? =
    downloads.fileOf(itemId).toFile().takeIf { it.isFile }

private fun logSearch(line: String) {
    OcLog.line("OcSearch", line)
}

private fun scheduleTask(delayMs: Long, task: () -> Unit) {
    // Unlike `scheduleCancelable`, this gives the caller no handle, so the task cannot be
    // cancelled once scheduled.
    OcThreads.sync.schedule({ task() }, delayMs, TimeUnit.MILLISECONDS)
}

private fun logTranscribe(line: String) {
    OcLog.line("OcTranscribe", line)
}

/**
 * Returns null when the variable is not set.
 */
private fun env(name: String): String? = System.getenv(name)

/** Guarda en el hilo de store; un fallo de escritura se ignora. */
private fun VolumePrefs.saveInBackground(dirs: AppDirs) {
    // The write runs on the store thread, so the UI thread does not wait for the disk.
    OcThreads.store.execute {
        runCatching { write(dirs.local) }
    }
}

private fun logPanel(line: String) {
    OcLog.line("OcPanel", line)
}

/**
 * Opens the latest view, whether it is reached from the tray or from a podcast notice.
 */
private fun showLatest(
    latestTick: MutableIntState, modeState: WindowModeState, panel: PanelController,
    raiseTick: MutableIntState, windowShown: MutableState<Boolean>,
) {
    // Makes the window or panel visible first, so the view change lands in a surface the user can
    // see.
    showWindow(modeState, panel, raiseTick, windowShown, null)
    // `DesktopShell` receives this counter as a plain value, so each increment gives it a new
    // number it can react to.
    latestTick.intValue++
}

/**
 * Same as `showLatest`, but for the recordings view.
 */
private fun showRecordings(
    recordingsTick: MutableIntState, modeState: WindowModeState, panel: PanelController,
    raiseTick: MutableIntState, windowShown: MutableState<Boolean>,
) {
    // Makes the window or panel visible before the counter moves.
    showWindow(modeState, panel, raiseTick, windowShown, null)
    // Each increment hands `DesktopShell` a new recordings value.
    recordingsTick.intValue++
}

/** Releases the OS media integration when the composition leaves. */
private fun DisposableEffectScope.disposeOsMedia(osMedia: MutableState<AutoCloseable?>): DisposableEffectResult =
    onDispose { osMedia.value?.close() }

/** Plays a single item as a one-entry queue. */
private fun playSingle(playback: DesktopPlayback, item: PlayableItem) {
    // The queue holds this single item, starting at index 0.
    playback.play(listOf(item), 0)
}

/** Notices from this surface are not shown. */
private fun ignoreNotice(text: OcStr) = Unit

/** Removes the tray icon when the composition leaves. */
private fun DisposableEffectScope.disposeTray(tray: MutableState<Tray>): DisposableEffectResult =
    onDispose { tray.value.close() }

/** Handles a command picked from the tray icon. */
private fun onTrayCommand(
    recording: DesktopRecording?,
    quitNow: MutableState<Boolean>,
    openRecordingsHook: AtomicReference<() -> Unit>,
    playback: DesktopPlayback,
    modeState: WindowModeState,
    panel: PanelController,
    tray: MutableState<Tray>,
    windowShown: MutableState<Boolean>,
    quitAsk: MutableState<Boolean>,
    raiseTick: MutableIntState,
    command: TrayCommand,
) {
    // Playback commands and window toggles are posted to the main thread. The quit branch without
    // an active recording sets `quitNow` directly, and RECORDINGS calls a hook that posts to the
    // main thread itself.
    when (command) {
        // `runCommand` is given "tray" as the command's source, and its log lines go to the play
        // tag.
        TrayCommand.PLAY_PAUSE -> OcThreads.main.execute {
            runCommand(playback, MediaCommand.PlayPause, "tray") { OcLog.line("OcPlay", it) }
        }
        TrayCommand.PREVIOUS -> OcThreads.main.execute {
            runCommand(playback, MediaCommand.Previous, "tray") { OcLog.line("OcPlay", it) }
        }
        TrayCommand.NEXT -> OcThreads.main.execute {
            runCommand(playback, MediaCommand.Next, "tray") { OcLog.line("OcPlay", it) }
        }
        // The mode is read on the main thread when the task runs, not when the command arrives.
        TrayCommand.TOGGLE_WINDOW -> OcThreads.main.execute {
            if (modeState.effective == WindowMode.PANEL) {
                // The panel opens next to the tray icon when its position is known.
                panel.toggle(tray.value.anchor?.let { Point(it.first, it.second) })
            } else {
                // In window mode the command flips visibility, so it either hides the window to
                // the tray or shows it again.
                windowShown.value = !windowShown.value
            }
        }
        // Quitting while `recordingNow()` is true does not exit; without recording support,
        // `recording` is null and the quit goes straight through.
        TrayCommand.QUIT -> if (recording?.recordingNow() == true) {
            // A recording is running: bring the window up and ask before quitting.
            OcThreads.main.execute {
                showWindow(modeState, panel, raiseTick, windowShown, null)
                // Opens the confirm dialog drawn in `mainContent`; confirming it clears this flag
                // and sets `quitNow`.
                quitAsk.value = true
            }
        } else {
            // The quit effect in `applicationContent` is keyed on this flag and ends the
            // application when it is set.
            quitNow.value = true
        }
        // The hook starts as a no-op lambda and is replaced once `applicationContent` composes; it
        // posts to the main thread itself.
        TrayCommand.RECORDINGS -> openRecordingsHook.get()()
    }
}

/** Runs a quick pick from the tray menu on the main thread. */
private fun onTrayPick(
    lib: DesktopLibrary,
    trayQuickNow: AtomicReference<TrayQuick>,
    playback: DesktopPlayback,
    home: DesktopHome,
    trayOpenHost: OpenHost,
    key: String,
) {
    // The pick is resolved on the main thread, against the library view and the quick list stored
    // by `osPush` at the moment the task runs. A pick either plays an item at once or opens a
    // station slug through the tray's open host.
    OcThreads.main.execute {
        runQuickPick(
            lib.library.view,
            key,
            { playback.playNow(it) },
            { slug -> home.opener.open(slug, null, trayOpenHost) },
            trayQuickNow.get(),
        )
    }
}

private fun logTrayMenu(line: String) {
    OcLog.line("OcTrayMenu", line)
}

/** A menu row carries either a quick pick or a tray command; the pick wins. */
private fun onMenuAction(trayPick: (String) -> Unit, trayCommand: (TrayCommand) -> Unit, action: MenuRow.Action) {
    // When a row carries both a pick and a command, only the pick runs; a row with neither does
    // nothing.
    val pick = action.pick
    if (pick != null) {
        trayPick(pick)
    } else {
        action.command?.let { trayCommand(it) }
    }
}

/** Keeps the video embed in step with the window's visibility and closes an open video once the window is hidden. */
private fun DisposableEffectScope.trackVideoWindow(
    videoWindow: AtomicReference<Window?>,
    scope: FrameWindowScope,
    desktopVideo: DesktopVideo,
    videoSession: VideoSession,
): DisposableEffectResult {
    // Published so the video session, which looks its window up lazily, finds the current main
    // window even after the window is recreated by a mode switch.
    videoWindow.set(scope.window)
    // Reports to the embed whether the window is showing and not minimised, and closes an open
    // video once `isShowing` is false; minimising alone does not close it.
    val sync = {
        desktopVideo.embed.windowShowing(scope.windowShowing())
        if (!scope.window.isShowing && videoSession.state is VideoState.Open) {
            videoSession.close()
        }
    }
    // Window-state events cover minimise and restore; the other listener receives component
    // events, and both run the same sync.
    val state = WindowStateListener { sync() }
    val comp = VisibilityListener(sync)
    scope.window.addWindowStateListener(state)
    scope.window.addComponentListener(comp)
    // The disposer receives the scope, both listeners and `videoWindow`, so that it can undo this
    // setup when the window leaves the composition.
    return WindowDisposer(scope, state, comp, videoWindow)
}

/** Binds the panel controller to this window and follows its focus. */
private fun DisposableEffectScope.bindPanel(
    scope: FrameWindowScope,
    panel: PanelController,
    windowShown: MutableState<Boolean>,
    windowState: WindowState,
    raiseTick: MutableIntState,
): DisposableEffectResult {
    // Focus changes of this window are passed to the panel controller.
    val focus = FocusTracker(panel, scope)
    scope.window.addWindowFocusListener(focus)
    // The controller drives the window through a wrapper around the shown flag, the window state
    // and the raise counter, rather than through the AWT window.
    panel.bind(ComposeWindowPanel(windowShown, windowState, raiseTick))
    // The returned disposer holds the panel, the scope and the listener, so that it can undo the
    // binding.
    return FocusDisposer(panel, scope, focus)
}

/** Flips between the wide and the narrow layout. */
private fun toggleWide(
    modeState: WindowModeState,
    windowState: WindowState,
    prefsRef: AtomicReference<WindowPrefs>,
    workArea: Rectangle,
    windowHeightDp: Int,
) {
    // Always switches to the opposite of the current layout: wide becomes compact, and compact
    // becomes wide.
    switchWide(windowState, prefsRef, modeState, workArea, windowHeightDp, !modeState.wide)
}

@Composable
private fun FrameWindowScope.HeaderDragArea(m: Modifier) {
    // The whole area given by the modifier drags the window; the empty box only gives it something
    // to fill.
    WindowDraggableArea(m) {
        Box(Modifier.fillMaxSize())
    }
}

@Composable
private fun AccountHeaderMenu(headerAccount: HeaderAccount, accountMenu: HeaderMenuState, modeItems: List<HeaderItem>) {
    // Draws the header account widget; its open state lives in `accountMenu`, which is shared with
    // `HeaderMenuPanel`.
    HeaderMenu(headerAccount, accountMenu, modeItems)
}

@Composable
private fun QuitConfirmButton(quitAsk: MutableState<Boolean>, quitNow: MutableState<Boolean>) {
    // The click lambda is remembered so its instance stays the same across recompositions; it
    // closes the dialog and then asks to quit.
    TextButton(
        onClick = remember {
            {
                quitAsk.value = false
                quitNow.value = true
            }
        },
    ) {
        Text(ocString(OcStr.desktop_tray_quit))
    }
}

@Composable
private fun QuitDismissButton(quitAsk: MutableState<Boolean>) {
    // Closes the dialog without quitting.
    TextButton(onClick = remember { { quitAsk.value = false } }) {
        Text(ocString(OcStr.action_cancel))
    }
}

/**
 * Lays out the main window: the custom chrome row, then the shell body with the quit dialog and
 * the sheet host, with the account menu panel drawn over both. Closing from the chrome follows the
 * same three-way rule as the window's close request.
 */
@Composable
private fun mainContent(
    chrome: ChromeFlags, app: DesktopApp, historyInput: HistoryInput, nativeRound: Boolean,
    modeItems: List<HeaderItem>, panelMode: Boolean, modeState: WindowModeState,
    windowState: WindowState, prefsRef: AtomicReference<WindowPrefs>,
    workArea: Rectangle, windowHeightDp: Int, window: FrameWindowScope, panel: PanelController,
    application: ApplicationScope, trayLive: MutableState<Boolean>, windowShown: MutableState<Boolean>,
    latestTick: MutableIntState, youTick: MutableIntState, recordingsTick: MutableIntState,
    recording: DesktopRecording?, home: DesktopHome, playback: DesktopPlayback, lib: DesktopLibrary,
    you: DesktopYou, downloads: DesktopDownloads, podcast: DesktopPodcast, recordFlow: RecordFlow?,
    volume: DesktopVolume, shortcuts: ShortcutsHandle, history: DesktopHistory,
    quitAsk: MutableState<Boolean>, engine: DesktopAudioEngine, quitNow: MutableState<Boolean>,
) {
    // Rounded frame when the window is transparent. The 1dp ring is drawn only when the
    // platform doesn't already frame the window.
    val frameShape = if (chrome.transparent) RoundedCornerShape(12.dp) else RectangleShape
    // Open state of the header account menu.
    val accountMenu = remember { HeaderMenuState() }
    // The strip is derived from the auth state, the sign-in stage and the kept accounts on every
    // recomposition; the header and both menu actions use this same strip.
    val strip = StripModel.of(app.auth.ui, app.signInUi.stage, app.kept())
    val header = headerOf(strip)
    // Top-start alignment lets `HeaderMenuPanel`, the later child, be drawn over the column's top
    // edge.
    Box(Modifier.fillMaxSize(), Alignment.TopStart) {
        // `historyButtons` adds back/forward input to the whole window body, not only to the
        // shell.
        Column(
            Modifier.fillMaxSize().historyButtons(historyInput)
                .then(
                    if (frameDrawsBorder(chrome, nativeOsRoundsFrame = nativeRound)) {
                        // clip to the frame shape, then draw the 1dp ring inside it
                        Modifier.clip(frameShape).border(1.dp, MaterialTheme.colorScheme.outlineVariant, frameShape)
                    } else Modifier,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The arguments, in order, are the minimise action, the close action, the drag area,
            // the account widget, navigation, and the mode switch.
            WindowChrome(
                chrome,
                { window.window.isMinimized = true },
                {
                    // × in panel mode hides the panel; otherwise it hides to the tray or quits.
                    if (panelMode) {
                        panel.hide(HideReason.COMMAND)
                    } else if (closeAction(trayLive.value) == CloseAction.HIDE) {
                        windowShown.value = false
                    } else {
                        // Ends the application loop, so `main` continues with its shutdown steps.
                        application.exitApplication()
                    }
                },
                { modifier -> window.HeaderDragArea(modifier) },
                // The account widget in the header.
                { AccountHeaderMenu(header, accountMenu, modeItems) },
                historyInput.chromeNav,
                // No mode switch in panel mode.
                if (panelMode) null else ModeSwitch(modeState.wide) {
                    toggleWide(modeState, windowState, prefsRef, workArea, windowHeightDp)
                },
            )
            // Body fills the remaining height; it hosts the shell, the quit dialog and sheets.
            Box(Modifier.weight(1f)) {
                // Remembered so that one spectrum reader on the engine's tap lives as long as this
                // body, instead of a new one on every recomposition.
                val rhsSpectrum = remember { PcmSpectrum(engine.tap) }
                // The three counters are passed by value, so each increment reaches the shell as a
                // new argument and opens the matching view.
                DesktopShell(
                    home, playback, lib, you, downloads, podcast,
                    latestTick.intValue, youTick.intValue, recordingsTick.intValue,
                    recording?.playback, recordFlow,
                    spectrum = rhsSpectrum, volume = volume, shortcuts = shortcuts, history = history,
                    ratings = app.ratings,
                    signIn = { app.startSignIn() },
                    // Wide layout only outside panel mode.
                    wide = modeState.wide && !panelMode,
                )
                // Shown only after a tray quit was requested while a recording was running.
                if (quitAsk.value) {
                    AlertDialog(
                        onDismissRequest = { quitAsk.value = false },
                        confirmButton = { QuitConfirmButton(quitAsk, quitNow) },
                        dismissButton = { QuitDismissButton(quitAsk) },
                        title = { Text(ocString(OcStr.desktop_quit_title)) },
                        text = { Text(ocString(OcStr.desktop_quit_body)) },
                    )
                }
                // Hosts modal sheets inside the body.
                OcSheetHost()   // desktop modal hosts
            }
        }
        // The account menu panel, drawn above the column.
        HeaderMenuPanel(
            header,
            accountMenu,
            onSignIn = { app.perform(strip, StripAction.SIGN_IN); youTick.intValue++ },
            onSignOut = { app.perform(strip, StripAction.SIGN_OUT); youTick.intValue++ },
            onOpenYou = { youTick.intValue++ },
            extraItems = modeItems,
            endDp = if (chrome.ownButtons) 72 else 12,   // leaves room for the custom window buttons
        )
    }
}

// Content of the main window: window effects, the video session host and the launched effects.
@Composable
private fun FrameWindowScope.MainWindowContent(
    videoWindow: AtomicReference<Window?>,
    desktopVideo: DesktopVideo,
    videoSession: VideoSession,
    panelMode: Boolean,
    panel: PanelController,
    windowState: WindowState,
    chromePlatform: ChromePlatform,
    videoResolver: VideoResolver,
    raiseTick: MutableIntState,
    windowShown: MutableState<Boolean>,
    prefsRef: AtomicReference<WindowPrefs>,
    dirs: AppDirs,
    modeState: WindowModeState,
    devPlay: String?,
    playback: DesktopPlayback,
    startNs: Long,
    gallery: Boolean,
    locale: String,
    exitAfterMs: Long?,
    application: ApplicationScope,
    shortcuts: ShortcutsHandle,
    app: DesktopApp,
    devPlayFirst: Boolean,
    home: DesktopHome,
    devEsc: Boolean,
    back: DesktopOcBack,
    capture: File?,
    captureMs: Long,
    strings: DesktopOcStrings,
    loader: ImageLoader,
    siteOpener: DesktopSiteOpener,
    chrome: ChromeFlags,
    historyInput: HistoryInput,
    modeItems: List<HeaderItem>,
    workArea: Rectangle,
    windowHeightDp: Int,
    trayLive: MutableState<Boolean>,
    latestTick: MutableIntState,
    youTick: MutableIntState,
    recordingsTick: MutableIntState,
    recording: DesktopRecording?,
    lib: DesktopLibrary,
    you: DesktopYou,
    downloads: DesktopDownloads,
    podcast: DesktopPodcast,
    recordFlow: RecordFlow?,
    volume: DesktopVolume,
    history: DesktopHistory,
    quitAsk: MutableState<Boolean>,
    engine: DesktopAudioEngine,
    quitNow: MutableState<Boolean>,
) {
    // Named so that the effect blocks and `appLocals` can use the window scope as a value.
    val windowScope = this
    // Keyed on the AWT window, so a window recreated by a mode switch gets fresh listeners and the
    // old window's listeners are disposed.
    DisposableEffect(window) {
        trackVideoWindow(videoWindow, windowScope, desktopVideo, videoSession)
    }
    // Once per window: panel mode marks it as a tool window, otherwise the mac chrome is installed.
    remember(window) {
        if (panelMode) {
            markToolWindow(window) { logPanel(it) }
        } else {
            installMacChrome(chromePlatform, window)
        }
    }
    // This effect exists only in panel mode; a switch to window mode recreates the whole window,
    // which disposes the panel binding.
    if (panelMode) {
        DisposableEffect(window) {
            bindPanel(windowScope, panel, windowShown, windowState, raiseTick)
        }
    }
    // Whether the OS itself rounds this window's frame; `mainContent` uses it to decide whether to
    // draw its own border.
    val nativeRound = rememberNativeRound(window, chromePlatform).value
    // Hosts the video session around the whole UI of this window.
    VideoSessionHost(videoSession, videoResolver, false) {
        appLocals(
            chrome, app, historyInput, nativeRound, modeItems, panelMode, modeState, windowState, prefsRef,
            workArea, windowHeightDp, windowScope, panel, application, trayLive, windowShown, latestTick,
            youTick, recordingsTick, recording, home, lib, you, downloads, podcast, recordFlow, volume,
            shortcuts, history, quitAsk, engine, quitNow, playback, desktopVideo, gallery, devPlayFirst,
            devEsc, back, capture, captureMs, strings, loader, siteOpener,
        )
    }
    // Re-runs whenever a raise is requested or the shown flag flips.
    LaunchedEffect(raiseTick.intValue, windowShown.value) {
        // The effect restarts on each new tick or each visibility change; the helper decides
        // whether the window is raised.
        raiseWindowWhenRequested(raiseTick, windowShown, panelMode, windowScope)
    }
    // Keyed on `Unit`, so it runs once per `Window` instance; because a mode switch recreates the
    // window, it runs again after each switch.
    LaunchedEffect(Unit) {
        windowOpenEffect(
            panelMode, windowScope, prefsRef, dirs, devPlay, startNs, gallery, locale, exitAfterMs,
            application, modeState, playback, desktopVideo,
        )
    }
}

/*
 * Content of the application scope: the remembered window state, the tray and OS media
 * wiring, the effects that keep them in step with playback and recording, and the main window.
 */
@Composable
private fun applicationContent(
        playback: DesktopPlayback,
        videoSession: VideoSession,
        volume: DesktopVolume,
        desktopVideo: DesktopVideo,
        lib: DesktopLibrary,
        trayResume: TrayResume,
        recording: DesktopRecording?,
        trayQuickNow: AtomicReference<TrayQuick>,
        downloads: DesktopDownloads,
        podcast: DesktopPodcast,
        transcripts: DesktopTranscripts,
        notifierRef: AtomicReference<Notifier>,
        strings: DesktopOcStrings,
        chromePlatform: ChromePlatform,
        loader: coil3.ImageLoader,
        translucent: Boolean,
        windowChrome: ChromeFlags,
        prefsRef: AtomicReference<WindowPrefs>,
        windowHeightDp: Int,
        back: DesktopOcBack,
        historyInput: HistoryInput,
        shortcuts: ShortcutsHandle,
        dirs: AppDirs,
        panelSession: Session,
        openLatestHook: AtomicReference<() -> Unit>,
        openRecordingsHook: AtomicReference<() -> Unit>,
        home: DesktopHome,
        videoWindow: AtomicReference<java.awt.Window?>,
        videoResolver: com.talsatix.shared.video.VideoResolver,
        devPlay: String?,
        startNs: Long,
        gallery: Boolean,
        locale: String,
        exitAfterMs: Long?,
        app: DesktopApp,
        devPlayFirst: Boolean,
        devEsc: Boolean,
        capture: java.io.File?,
        captureMs: Long,
        siteOpener: DesktopSiteOpener,
        you: DesktopYou,
        recordFlow: RecordFlow?,
        history: DesktopHistory,
        engine: DesktopAudioEngine,
        applicationScope: ApplicationScope,
) {
    // The mode state reads and writes the shared window prefs and learns whether the panel is
    // supported in this session.
    val modeState = remember { WindowModeState(prefsRef, dirs.local, panelSupported(panelSession)) }
    // The panel controller is created once per application run, with the session, the clock and
    // the screen source, and logs under the panel tag.
    val panel = remember { PanelController(panelSession, PanelClock, ScreensNow) { logPanel(it) } }
    // In window mode the window starts visible; in panel mode it starts hidden, and nothing is
    // shown until the panel is opened.
    val windowShown = remember { mutableStateOf(modeState.effective == WindowMode.WINDOW) }
    // A counter whose increments ask the window or panel to come to the front.
    val raiseTick = remember { mutableIntStateOf(0) }

    /* Bridge for code outside Compose: the hook hands off to the main thread. */
    val latestTick = remember { mutableIntStateOf(0) }
    // `remember` is used only so that the hook is set once; the stored `true` is never read.
    remember {
        // The hook may be called from any thread, and it always posts the work to the main thread
        // before touching Compose state.
        openLatestHook.set {
            OcThreads.main.execute { showLatest(latestTick, modeState, panel, raiseTick, windowShown) }
        }
        true
    }
    // True while the quit-while-recording dialog is open.
    val quitAsk = remember { mutableStateOf(false) }

    // Incremented to open the You view, both from the account menu and after signing in or out.
    val youTick = remember { mutableIntStateOf(0) }

    /* Same bridge for recordings. */
    val recordingsTick = remember { mutableIntStateOf(0) }
    // Set once, like the latest hook.
    remember {
        // Replaces the no-op that `main` gave to `buildDesktopRecording`, so opening recordings
        // from a notice or from the tray now works.
        openRecordingsHook.set {
            OcThreads.main.execute { showRecordings(recordingsTick, modeState, panel, raiseTick, windowShown) }
        }
        true
    }

    // Set once the user has chosen to quit; it is watched by the quit effect.
    val quitNow = remember { mutableStateOf(false) }

    // The tray starts as `NoTray` and is replaced when `startAndShowTray` succeeds.
    val tray = remember { mutableStateOf<Tray>(NoTray) }
    // Whether a real tray icon exists; closing the window only hides it, and the attach-to-tray
    // item is only offered, while this is true.
    val trayLive = remember { mutableStateOf(false) }

    // Keyed on the flag, so setting `quitNow` restarts the effect and lets it end the application.
    LaunchedEffect(quitNow.value) { quitWatchEffect(quitNow, applicationScope) }
    /* Playback, volume and video sync. */
    LaunchedEffect(Unit) { playingFlowEffect(playback, videoSession) }
    // Keeps the video player's volume in step with the desktop volume.
    LaunchedEffect(Unit) { volumeEffect(volume, videoSession) }
    // Follows the video's fullscreen state.
    LaunchedEffect(Unit) { fullscreenEffect(desktopVideo) }

    /* OS media session handle; NoOsMedia until one is attached. */
    val osMedia = remember { mutableStateOf<OsMedia>(NoOsMedia) }
    // Closes the OS media handle when the application content leaves the composition.
    DisposableEffect(Unit) { OsMediaDisposer(osMedia) }
    // Loads the platform's OS media integration in the background and stores it in `osMedia`; its
    // commands can show and raise the window.
    LaunchedEffect(Unit) { OsMediaLoader(osMedia, volume, playback, modeState, panel, raiseTick, windowShown).load() }
    // Identity comparison: true only once a real handle has replaced `NoOsMedia`.
    val osLive = osMedia.value !== NoOsMedia

    /* Live while there is an OS media handle or a tray. */
    val anyLive = osLive || tray.value !== NoTray
    // The push loop restarts whenever the tray is replaced, the window's visibility changes, or
    // there is first something to publish to; while `anyLive` is false it has nowhere to publish.
    LaunchedEffect(anyLive, tray.value, windowShown.value) {
        OsPushLoop(anyLive, playback, volume, lib, trayResume, osMedia, recording, trayQuickNow, tray, windowShown).run()
    }
    // Restarted only when `anyLive` flips.
    LaunchedEffect(anyLive) {
        trayRefreshLoop(anyLive, trayResume, lib, playback, volume, osMedia, recording, trayQuickNow, tray, windowShown)
    }

    // The open host used by tray picks: opening a podcast and notices do nothing here, and "play
    // my latest" only toggles playback when nothing is playing, so it never pauses.
    val trayOpenHost =
        remember {
            OpenHost(
                hasOne = { TrayOpenNowItem(playback)() },
                play = { playSingle(playback, it) },
                openPodcast = { },
                openLabel = { ignoreNotice(it) },
                playMyLatest = { if (playback.now?.playing != true) playback.toggle() },
            )
        }
    // Removes the tray icon when the application content leaves the composition.
    DisposableEffect(Unit) { TrayDisposer(tray) }

    // The lambdas are remembered once; they capture state holders rather than values, so the
    // current mode, tray and flags are read each time a command runs.
    val trayCommand: (TrayCommand) -> Unit = remember { { onTrayCommand(recording, quitNow, openRecordingsHook, playback, modeState, panel, tray, windowShown, quitAsk, raiseTick, it) } }
    // Tray picks resolve against the quick list that `osPush` stored last.
    val trayPick: (String) -> Unit = remember { { onTrayPick(lib, trayQuickNow, playback, home, trayOpenHost, it) } }
    // Holds the state of the tray menu drawn in Compose, and logs under the tray-menu tag.
    val trayMenu = remember { TrayMenuState { logTrayMenu(it) } }
    // Runs once; it creates the tray and fills `tray`, `trayLive` and the notifier, which is why
    // these are passed as holders.
    LaunchedEffect(Unit) { startAndShowTray(lib, downloads, podcast, transcripts, recording, tray, trayLive, modeState, windowShown, panel, notifierRef, trayCommand, trayPick, trayMenu, strings) }
    // On Windows the tray menu is drawn as a Compose window, and only after the tray exists.
    if (chromePlatform == ChromePlatform.WINDOWS && trayLive.value) {
        TrayMenuWindow(trayMenu, strings, loader, chromePlatform, { onMenuAction(trayPick, trayCommand, it) }, trayCommand, { logTrayMenu(it) })
    }

    /* Keyed: toggling the mode recreates the Window with the new chrome and position */
    val windowIcon = remember { com.talsatix.desktop.platform.WmClass.windowIcon() }
    // Everything under this key is recreated when panel mode flips, including the window state, so
    // each mode gets its own chrome, size and position.
    key(modeState.effective == WindowMode.PANEL) {
        val panelMode = modeState.effective == WindowMode.PANEL
        val chrome = if (panelMode) panelChromeFlags(chromePlatform, translucent) else windowChrome
        // Headless runs assume a 1920×1080 work area; otherwise the usable screen bounds from AWT
        // are used, which leave room for taskbars.
        val workArea = if (java.awt.GraphicsEnvironment.isHeadless()) java.awt.Rectangle(0, 0, 1920, 1080) else java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        /* The restored wide size is fitted to the work area. */
        val startWide = modeState.wide && !panelMode
        // Wide: the saved wide size fitted to the work area. Compact: 480dp wide and
        // `windowHeightDp` tall, as in `switchWide`.
        val size: DpSize =
                if (startWide) {
                    prefsRef.get()
                        .wideBounds
                        .run { WindowPrefs.wideSize(this, workArea.width, workArea.height) }
                        .let { (w, h) -> DpSize(w.dp, h.dp) }
                } else {
                    /* Fixed width (480); the height comes from [windowHeightDp]. */
                    DpSize(480.dp, windowHeightDp.dp)
                }
        /* Position: saved per mode. A missing or off-screen position falls back to the
         * centre (wide) or the OS default. */
        val position: WindowPosition = if (panelMode) WindowPosition.PlatformDefault
        else {
            // Wide and compact keep separate saved positions, and the one that matches the
            // starting layout is read.
            val x: Int?
            val y: Int?
            if (startWide) {
                // `x` and `y` are vals assigned inside the lambda; Kotlin allows this because the
                // lambda of `let` runs exactly once.
                prefsRef.get().wideBounds.let { x = it.x; y = it.y }
            } else {
                prefsRef.get().let { x = it.x; y = it.y }
            }
            (if (x != null && y != null) windowPositionIfOnScreen(x, y) else null)
                ?: if (startWide) WindowPosition.Aligned(Alignment.Center)
                else WindowPosition.PlatformDefault
        }
        // Every window starts floating.
        val placement = WindowPlacement.Floating
        // Created inside the key, so a mode switch starts from the size and position computed
        // above instead of the previous window's state.
        val windowState = rememberWindowState(placement = placement, position = position, size = size)
        /* Keep on top toggle for the header menu. */
        val keepItem =
                HeaderItem(OcStr.desktop_window_keep_on_top, "chrome.window.keepOnTop", checked = modeState.keepOnTop) {
                    // The flag is read when the item is clicked, so each click flips the current
                    // value, and the log records 1 for on and 0 for off.
                    val on = !modeState.keepOnTop
                    modeState.chooseKeepOnTop(on); OcLog.line("OcWindow", "keepOnTop=${if (on) 1 else 0}")
                }
        /* Mode switch: detach from panel / attach to tray. Without a live tray there
         * is nowhere to attach */
        val modeItems: List<HeaderItem> = when {
            // In panel mode the only item is detach, which returns to window mode.
            panelMode -> listOf(HeaderItem(OcStr.desktop_window_detach, "chrome.mode.detach") { switchMode(windowShown, modeState, panel, WindowMode.WINDOW) })
            // Attach is offered only when the panel is supported and a tray exists; keep-on-top is
            // offered in window mode whether or not attach is available.
            modeState.supported && trayLive.value -> listOf(keepItem, HeaderItem(OcStr.desktop_window_attach, "chrome.mode.attach") { switchMode(windowShown, modeState, panel, WindowMode.PANEL) })
            else -> listOf(keepItem)
        }
        // The window is never resizable; its size changes only through `switchWide`.
        Window(
            /* Close = hide to tray when a tray peer exists */
            onCloseRequest = {
                if (panelMode) panel.hide(HideReason.COMMAND)
                else when (closeAction(trayLive.value)) {
                    // With a live tray, closing can hide the window while playback continues;
                    // without one, `closeAction` leads to the else branch, which ends the
                    // application.
                    CloseAction.HIDE -> windowShown.value = false
                    else -> applicationScope.exitApplication()
                }
            },
            state = windowState,
            visible = windowShown.value,
            title = "TalsaTix",
            icon = windowIcon,
            undecorated = chrome.undecorated,
            transparent = chrome.transparent,
            resizable = false,
            /* The panel always stays on top */
            alwaysOnTop = panelMode || modeState.keepOnTop,
            /* Back handling runs before the focused content sees the key */
            onPreviewKeyEvent = { EscapeKeyHandler(back, panelMode, applicationScope, panel)(it) },
            /* Keyboard shortcuts */
            onKeyEvent = { ShortcutKeyHandler(historyInput, shortcuts)(it) },
        ) {
            // Every dependency is passed on explicitly to the window's content.
            MainWindowContent(
                videoWindow,
                desktopVideo,
                videoSession,
                panelMode,
                panel,
                windowState,
                chromePlatform,
                videoResolver,
                raiseTick,
                windowShown,
                prefsRef,
                dirs,
                modeState,
                devPlay,
                playback,
                startNs,
                gallery,
                locale,
                exitAfterMs,
                applicationScope,
                shortcuts,
                app,
                devPlayFirst,
                home,
                devEsc,
                back,
                capture,
                captureMs,
                strings,
                loader,
                siteOpener,
                chrome,
                historyInput,
                modeItems,
                workArea,
                windowHeightDp,
                trayLive,
                latestTick,
                youTick,
                recordingsTick,
                recording,
                lib,
                you,
                downloads,
                podcast,
                recordFlow,
                volume,
                history,
                quitAsk,
                engine,
                quitNow,
            )
        }
    }
}

/**
 * The real UI tree (locals -> AccountStripHost -> capture -> DesktopUi -> appShell), or the
 * gallery in its place when [gallery] is set.
 */
@Composable
private fun appLocals(
    chrome: ChromeFlags, app: DesktopApp, historyInput: HistoryInput, nativeRound: Boolean,
    modeItems: List<HeaderItem>, panelMode: Boolean, modeState: WindowModeState, windowState: WindowState,
    prefsRef: AtomicReference<WindowPrefs>, workArea: Rectangle, windowHeightDp: Int,
    frameWindowScope: FrameWindowScope, panel: PanelController, applicationScope: ApplicationScope,
    trayLive: MutableState<Boolean>, windowShown: MutableState<Boolean>,
    latestTick: MutableIntState, youTick: MutableIntState, recordingsTick: MutableIntState,
    recording: DesktopRecording?, home: DesktopHome, lib: DesktopLibrary, you: DesktopYou, downloads: DesktopDownloads, podcast: DesktopPodcast,
    recordFlow: RecordFlow?, volume: DesktopVolume, shortcuts: ShortcutsHandle, history: DesktopHistory,
    quitAsk: MutableState<Boolean>, engine: DesktopAudioEngine, quitNow: MutableState<Boolean>,
    playback: DesktopPlayback,
    desktopVideo: DesktopVideo,
    gallery: Boolean, devPlayFirst: Boolean,
    devEsc: Boolean, back: DesktopOcBack,
    capture: File?, captureMs: Long, strings: DesktopOcStrings, loader: ImageLoader,
    siteOpener: DesktopSiteOpener,
) {
    // These locals are visible to the whole window tree, both in the gallery and in the real UI.
    CompositionLocalProvider(
        LocalPlayback provides playback,
        LocalTextFocus provides shortcuts.textFocus,
        // Shown only while the window is visible and not minimized.
        LocalWindowShown provides (windowShown.value && !windowState.isMinimized),
        LocalVideoEmbed provides desktopVideo.embed,
    ) {
        // Account handling wraps the whole tree, so the capture and the dev self-tests run inside
        // it.
        AccountStripHost(app, frameWindowScope.window, false) {
            // Captures the content to `capture` after `captureMs` when a capture file was given.
            DevCapture(capture, captureMs) {
                // `OC_DESKTOP_GALLERY=1` replaces the whole app UI with the gallery; the dev play
                // check is skipped as well.
                if (gallery) {
                    Gallery(strings, loader)
                } else {
                    // Sheets are not hosted here (`hostSheets = false`); `mainContent` places
                    // `OcSheetHost` inside its body instead.
                    DesktopUi(strings, loader, back, home.settings, siteOpener, hostSheets = false) {
                        mainContent(
                            chrome, app, historyInput, nativeRound, modeItems, panelMode, modeState, windowState,
                            prefsRef, workArea, windowHeightDp, frameWindowScope, panel, applicationScope, trayLive,
                            windowShown, latestTick, youTick, recordingsTick, recording, home, playback, lib, you,
                            downloads, podcast, recordFlow, volume, shortcuts, history, quitAsk, engine, quitNow,
                        )
                    }
                }
            }
            // Dev-only playback check.
            if (!gallery) DevPlayFirst(devPlayFirst, home, playback)
            // Dev-only Esc self-test.
            DevEscSelftest(devEsc, frameWindowScope.window, back)
        }
    }
}

/**
 * Order matters throughout: logging must be set up before anything logs, the lock is taken before
 * any service is created, and services are wired before the application loop starts.
 */
fun main(args: Array<String>) {
    // The packaging self-test runs headless and exits with its own status code.
    SelfTest.parseArgs(args)?.let { exit ->
        System.setProperty("java.awt.headless", "true")
        // A run request writes its report to the given output using the packaged resources
        // directory; a usage request yields exit code 2.
        val code = when (exit) {
            is SelfTestArgs.Run -> SelfTest.run(exit.out, System.getProperty("compose.application.resources.dir"))
            SelfTestArgs.Usage -> 2
        }
        // `exitProcess` never returns, so nothing below runs in self-test mode.
        exitProcess(code)
    }

    // The launch time in nanoseconds, passed to the window as `startNs`.
    val launchStart = System.nanoTime()

    // Screen padding is set before any UI is composed.
    OcDimens.useScreenPadding(8.dp)

    // On macOS, template images are turned on before AWT creates any window or tray icon.
    if (System.getProperty("os.name").lowercase().startsWith("mac")) {
        System.setProperty("apple.awt.enableTemplateImages", "true")
    }
    // The window class id depends on the `oc.dirs` property; the locator below derives the same id
    // from it.
    WmClass.apply(WmClass.idFor(System.getProperty("oc.dirs")))

    // The newer variable wins when both are set; a missing or non-numeric value gives null.
    val exitAfterMs = (System.getenv("OC_DESKTOP_EXIT_AFTER_MS") ?: System.getenv("OC_SPIKE_EXIT_AFTER_MS"))
        ?.toLongOrNull()

    // The directories must exist before the native libraries and the log are pointed at them.
    val dirs = AppDirs.current()
    dirs.ensure()
    NativeDirs.apply(dirs)
    OcLog.init(dirs.logs)
    // UI logging goes to the same log as the desktop code.
    UiLog.sink = UiLogSink(OcLog::line)
    OcLog.line("OcDesktop", "start version=${appVersion()} os=${System.getProperty("os.name")} arch=${System.getProperty("os.arch")}")

    // Only one instance may run; a second launch tries to raise the first one and then leaves.
    val lock = try {
        // A null result means that another process holds the lock.
        val acquired = InstanceLock.tryAcquire(dirs.local)
        if (acquired == null) {
            OcLog.line("OcInstance", "another instance holds the lock; exiting")
            // On Linux the running instance is asked over D-Bus (MPRIS) to come forward.
            val raised = if (System.getProperty("os.name").lowercase().startsWith("linux")) {
                // Without a session bus address the raise is not tried, and the second launch
                // reports that the app is already open.
                !System.getenv("DBUS_SESSION_BUS_ADDRESS").isNullOrBlank() &&
                    raiseRunning(System.getenv("DBUS_SESSION_BUS_ADDRESS"))
            } else {
                false
            }
            OcLog.line("OcInstance", "raise running=$raised")
            // The already-open notice is shown only when the running instance could not be raised.
            if (!raised) showAlreadyOpen()
            // The log is closed before returning, because the shutdown at the end of `main` is
            // never reached on this path.
            OcLog.close()
            // Returning from `main` ends this launch before any service is built.
            return
        }
        // The lock is held until the shutdown at the end of `main` closes it.
        acquired
    } catch (e: IOException) {
        // If the lock file itself cannot be used, the app still starts, without single-instance
        // protection, and `lock` is null.
        OcLog.line("OcInstance", "instance lock unavailable")
        null
    }

    // The chosen locale also goes to the app, the site opener and the video session.
    val locale = chooseLocale(System.getenv("OC_DESKTOP_LOCALE"))
    val strings = DesktopOcStrings.load(locale)

    // The artwork loader caches under `artwork` in the cache directory, and is shared by the UI
    // and by the logo prefetch.
    val artworkLoader = desktopArtworkLoaderCached(dirs.cache.resolve("artwork"))

    // Load the audio natives off the UI thread.
    OcThreads.audio.execute {
        // Loading runs on the audio thread; a failure is logged with the exception class and at
        // most 160 characters of its message, and the app goes on.
        runCatching { Natives.load(dirs) }
            .onFailure { OcLog.line("audio", "natives failed: ${it.javaClass.simpleName}: ${it.message?.take(160)}") }
    }

    // Setting the `oc.dev.out` property to "null" selects null outputs; otherwise audio goes to
    // Java Sound.
    val engine = DesktopAudioEngine(
        if (System.getProperty("oc.dev.out") == "null") NullOutputs(true) else JavaSoundOutputs(),
    )
    // The player's user-visible messages are resolved once, in the chosen locale.
    val texts = PlayerTexts(
        reconnecting = strings.text(OcStr.player_reconnecting),
        streamUnreachable = strings.text(OcStr.player_stream_unreachable),
        episodeUnplayable = strings.text(OcStr.player_episode_unplayable),
        chapterUnplayable = strings.text(OcStr.player_chapter_unplayable),
    )

    // The store is opened later by the session; the player reaches it lazily.
    val app = DesktopApp(dirs = dirs, strings = strings, locale = locale)
    // The player reaches the store through a lambda, because `app.store` is opened later by the
    // session.
    val store = LazyPlaybackStore { app.store }
    // On-demand recovery parses on the sync thread, reports to the main thread, and consults the
    // app's server-down state.
    val recovery = OnDemandRecovery(
        transport = DesktopHome.anonymousTransport("https://tunewell.example"),
        serverDown = { app.serverDown() },
        parseContext = OcThreads.sync,
        ui = OcThreads.main,
        System::currentTimeMillis,
        { OcLog.line("OcRecovery", it) },
    )
    // `library.followed` can be null; every use below guards it with `?.`.
    val library = DesktopLibrary.live(app)
    // Filled once the station catalogue has published its reader.
    val rbReader = AtomicReference<StationCatalogReader?>(null)
    // The reader is looked up through `rbReader` on each use, so until the catalogue publishes,
    // the source gets null.
    val radioBrowserFeeds = RadioBrowserSource(
        localCandidates = { app.store },
        transport = HttpSourceTransport(SourceUserAgent.build(DesktopLibrary.appVersionOrNull(), DesktopLibrary.desktopPlatform())),
        policy = { library.followed?.currentPolicy() },
        System::currentTimeMillis,
        { app.serverDown() },
        { rbReader.get() },
    )
    // Each recorded play invalidates the library, so its views refresh.
    val onPlay = desktopPlaySink(
        store = { app.store },
        account = app::libraryAccount,
        onRecorded = { library.library.invalidate() },
        log = { OcLog.line("OcPlays", it) },
    )
    // Set to the recordings' progress once recording is available.
    val recordingProgress = AtomicReference<LocalProgress?>(null)
    // The progress source is deferred through `recordingProgress`, so the player can be built
    // before recording is.
    val localProgress = DeferredLocalProgress(recordingProgress)
    // Song art uses its own anonymous transport, separate from the one used for recovery.
    val songArtLive = DesktopHome.anonymousTransport("https://tunewell.example")
    // The direct source follows the same source policy as the other feeds.
    val songArtDirect = DeezerDirect(
        HttpSourceTransport(SourceUserAgent.build(DesktopLibrary.appVersionOrNull(), DesktopLibrary.desktopPlatform())),
        policy = { library.followed?.currentPolicy() },
        System::currentTimeMillis,
    )
    // Warm the cached source policy off the main thread.
    OcThreads.net.execute { runCatching { library.followed?.refreshPolicy() } }
    // One cache shared by every song-art fetcher that the playback creates.
    val songArtCache = SongArtCache(System::currentTimeMillis)
    // Playback owns the engine and calls `songArtFetcher` with its own cover callback, so each
    // fetcher it makes shares the transports and the cache built above.
    val playback = DesktopPlayback(
        engine = engine,
        store = store,
        texts = texts,
        recovery = recovery,
        onPlay = onPlay,
        account = app::libraryAccount,
        onPlayingChanged = { playing -> app.playingChanged(playing) },
        localProgress = localProgress,
        songArtFetcher = { onCover -> songArtFetcher(songArtLive, songArtDirect, songArtCache, onCover) },
        songArtEnabled = {
            // Counts as enabled until the policy is known.
            library.followed?.cachedPolicy()?.enabled(Source.TITLE_RULES) ?: true
        },
        radioBrowserFeeds = radioBrowserFeeds,
    )
    // The kept sound settings, applied on the natives' lane after them, so voice boost and the
    // effects find their filters.
    OcThreads.audio.execute { playback.sound?.load() }
    // Opens sites in the chosen locale.
    val siteOpener = DesktopSiteOpener(locale)
    val videoWindow = AtomicReference<Window?>(null)
    // The window lambda reads `videoWindow` on each call, so it returns null until the main
    // window's effect sets it.
    val desktopVideo = desktopVideoSession(
        playback = playback, site = siteOpener, lang = { locale },
        title = { strings.text(OcStr.video_window_title) }, log = { OcLog.line("OcVideo", it) },
        window = { videoWindow.get() },
    )
    // The session that the window's video host and effects drive.
    val video = desktopVideo.session
    // The resolver works on the network thread and reports to the main thread.
    val videoResolver = VideoResolver(
        transport = DesktopHome.anonymousTransport("https://tunewell.example"),
        background = OcThreads.net,
        ui = OcThreads.main,
        System::currentTimeMillis,
        { s -> OcLog.line("OcVideo", s) },
    )
    // A synced listening state reloads saved items, resumes for the current account, and adopts
    // what was stored.
    val listeningApply = ListeningApply(
        reload = { library.saved.onSynced() },
        resume = { playback.resume(app.libraryAccount()) },
        adoptStored = { playback.adoptStored() },
    )

    // From here on, the app's sync results reach playback and the library.
    app.onListening = ListeningApplier(listeningApply)
    app.onSyncRunning = { running -> setSyncRunning(library, running) }

    // One transport shared by downloads, the podcast page fetch, recording, the record flow and
    // transcripts.
    val downloadsApi = DesktopHome.anonymousTransport("https://tunewell.example")
    // Downloads live under `downloads` in the local directory; control runs on the store thread,
    // file work on the engine thread, and stale sources are refreshed through `refreshSource`.
    val downloads = DesktopDownloads(
        store = { app.store },
        account = app::libraryAccount,
        dir = dirs.local.resolve("downloads"),
        control = OcThreads.store,
        worker = OcThreads.engine,
        refresh = { item, done -> refreshSource(downloadsApi, item, done) },
        main = OcThreads.main,
        log = { OcLog.line("OcDownloads", it) },
    )
    // At first the engine resolves local files through downloads only; the recording wrapper is
    // added below.
    engine.fileFor = downloads::fileFor
    // Account deletion is passed to the download handler.
    app.onAccountDeleted = AccountDeletedHandler(downloads)

    // Starts as `NoNotifier`; the podcast and recording code read it through lambdas, so they use
    // whichever notifier is set at the time they notify.
    val notifier = AtomicReference<Notifier>(NoNotifier)
    // Replaced once a window can answer the open.
    val openLatest = AtomicReference<() -> Unit>({ })
    // Podcast notices open the latest view through `openLatest`, which does nothing until the
    // window installs its hook.
    val podcast = buildDesktopPodcast(
        app = app, lib = library, playback = playback, downloads = downloads,
        fetchPage = showFetchOf(downloadsApi), notifier = { notifier.get() }, strings = strings, openLatest = { openLatest.get().invoke() },
    )
    // The resume entry is read from the store on the store thread.
    val trayResume = TrayResume(store = { app.store }, account = app::libraryAccount, OcThreads.store)
    // Starts as `TrayQuick.EMPTY`; `osPush` replaces it after each push.
    val trayQuickNow = AtomicReference(TrayQuick.EMPTY)
    val openRecordingsHook = AtomicReference<() -> Unit>({ })
    // Null when the loaded features leave recording off; every later use checks for null.
    val recording: DesktopRecording? = buildDesktopRecording(
        features = DesktopFeatures.load(),
        dirs = dirs,
        store = { app.store },
        account = app::libraryAccount,
        transport = downloadsApi,
        origin = "https://tunewell.example",
        strings = strings,
        notifier = { notifier.get() },
        open = { openRecordingsHook.get().invoke() },
    )
    // Only with recording does account deletion also reach its handler.
    if (recording != null) {
        app.onAccountDeletedFor = RecordingAccountDeleted(recording)
    }
    // The record flow exists only when recording does, and plays its items through the normal
    // playback.
    val recordFlow: RecordFlow? = recording?.flow(
        library = library.library,
        transport = downloadsApi,
        origin = "https://tunewell.example",
        play = { item -> playback.play(item) },
        account = { app.libraryAccount().value },
    )
    // With recording, its playback becomes the progress source and the engine's file lookup is
    // wrapped.
    if (recording != null) {
        recordingProgress.set(recording.playback)
        // Recordings are looked up first; everything else falls through to downloads.
        val inner = engine.fileFor
        // For an id, the file of the recording is tried first, and downloads are asked only when
        // that returns null.
        engine.fileFor = { id -> recordingFileFor(recording, inner, id) }
    }
    // Only the exact value "1" turns the gallery on.
    val gallery = System.getenv("OC_DESKTOP_GALLERY") == "1"
    // A blank `oc.dev.play` property counts as unset.
    val devPlay = System.getProperty("oc.dev.play")?.takeIf { it.isNotBlank() }

    // The catalogue counts as stale after 3,600,000 ms, one hour, and stays on while there is no
    // followed source.
    val stationCatalogService = StationCatalogService(
        files = DesktopCatalogFiles(dirs.local.toFile()),
        transport = HttpSourceTransport(SourceUserAgent.build(DesktopLibrary.appVersionOrNull(), DesktopLibrary.desktopPlatform())),
        enabled = { library.followed?.catalogEnabled() ?: true },
        now = System::currentTimeMillis,
        // One hour.
        maxAgeMs = 3_600_000L,
    )
    // Set once Home exists; until then the prefetch sees no Home state.
    var homeUiNow: () -> HomeUi? = { null }
    // The controller loads on the store thread, fetches on the network thread and reports on the
    // main thread.
    val catalog = StationCatalogController(
        service = stationCatalogService,
        store = OcThreads.store,
        net = OcThreads.net,
        ui = OcThreads.main,
        log = { tag, message -> OcLog.line(tag, message) },
        prefetchLogos = {
            val cache = CoilLogoCache(artworkLoader, PlatformContext.INSTANCE)
            val summary = LogoPrefetcher(
                isFresh = cache::isFresh,
                fetch = cache::fetch,
                now = System::currentTimeMillis,
                lastRun = { app.store.setting(AccountId.DEVICE, "logos.prefetch.at")?.toLongOrNull() },
                recordRun = { app.store.putSetting(AccountId.DEVICE, "logos.prefetch.at", it.toString(), false) },
                maxCount = 600,
                maxBytes = 8_388_608L,
            ).run(
                storeLogoSources(
                    store = app.store,
                    reader = stationCatalogService.reader,
                    home = { homeUiNow() },
                    getNearby = { parsePoint(app.store.setting(AccountId.DEVICE, "nearby.point")) },
                    currentSource = app::libraryAccount,
                ),
            )
            OcLog.line("OcCatalog", "logos fetched=${summary.fetched} skipped=${summary.skipped} failed=${summary.failed} bytes=${summary.bytes}")
        },
    )
    // Published before its reader is handed to the catalogue views, to the station source and to
    // Home.
    stationCatalogService.publish()
    val stationCatalogViews = LocalCatalogViews(stationCatalogService.reader)
    // The station source's reader stays null until this point.
    rbReader.set(stationCatalogService.reader)
    // The catalogue starts on the network thread, after the policy refresh done by `startCatalog`.
    OcThreads.net.execute { startCatalog(catalog, library) }
    // Re-check catalogue freshness every 30 minutes.
    Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "oc-catalog").apply { isDaemon = true }
    }.scheduleWithFixedDelay({ catalog.onStart() }, 30, 30, TimeUnit.MINUTES)
    // The podcast code now has the catalogue controller.
    podcast.stationCatalog = catalog
    // Home settings are kept per account and persisted on the store thread.
    val homeSettings = PersistedHomeSettings(StoreHomeSettings({ app.store }, app::libraryAccount), OcThreads.store)

    // A single daemon thread used only for location work, so a slow lookup blocks nothing else and
    // does not keep the process alive.
    val locateLane = Executors.newSingleThreadExecutor { r ->
        Thread(r, "oc-locate").apply { isDaemon = true }
    }
    // The locator is chosen for the OS and uses the same window class id as `WmClass.apply`.
    val locator = osLocatorFor(System.getProperty("os.name"), WmClass.idFor(System.getProperty("oc.dirs")), { tag, message -> OcLog.line(tag, message) })
    // An unset "nearby.use" setting is passed on as an empty string.
    val location = DesktopLocationSource(
        locator = locator,
        useSetting = { homeSettings.get("nearby.use") ?: "" },
        lane = locateLane,
        main = OcThreads.main,
        System::currentTimeMillis,
        OcLog::line,
    )
    // Home falls back to the station source through the catalogue reader, and adopts the stations
    // it chooses into the app; there is no personal page without a followed source.
    val home = DesktopHome.live(
        settings = homeSettings,
        cache = StoreScreenCache({ app.store }),
        tasteSettings = StoreTasteSettings({ app.store }),
        surfAccount = app::libraryAccount,
        surfOnline = { !app.serverDown() },
        signalTransport = { app.signalTransport },
        localCatalog = stationCatalogViews,
        rbFallback = SourceRbFallback(radioBrowserFeeds, stationCatalogService.reader) { station -> app.adoptStation(station) },
        personalPage = library.followed?.let { HomePersonalPage(it) },
        location = location,
    )
    // Launched only after Home has been built.
    location.launch()
    // From now on the logo prefetch sees Home's catalogue state instead of null.
    homeUiNow = { home.catalog.state }
    // Home sees a downloaded file only when it exists on disk.
    home.localFile = { id -> downloadedFile(downloads, id) }

    // Local full-text search needs FTS5; without it the "On this computer" section stays hidden.
    val index = if (LocalIndex.fts5Available()) LocalIndex(dirs.data.resolve("search.db")) else null
    // The message is logged once at start-up.
    if (index == null) OcLog.line("OcSearch", "FTS5 is not in this SQLite; On this computer is hidden")
    // The search is built even without an index; it is only attached to Home when the index
    // exists.
    val search = DesktopLocalSearch(
        index = index,
        account = app::libraryAccount,
        podcasts = SubscribedShowsLoader(app),
        read = OcThreads.store,
        ui = OcThreads.main,
        log = { OcLog.line("OcSearch", it) },
    )
    if (index != null) {
        home.attachLocalSearch(search)
    }
    // Signing out resets the local search.
    app.onSignedOut = LocalSearchSignedOut(search)

    // Transcripts read the local files of downloads, pause their work while something is playing,
    // load the natives on demand, run on their own thread, and schedule retries through
    // `scheduleTask`.
    val transcripts = buildDesktopTranscripts(
        local = dirs.local,
        data = dirs.data,
        store = { app.store },
        account = { app.libraryAccount() },
        downloadFile = TranscriptFileOf(downloads),
        playing = { playback.playingId != null },
        transport = downloadsApi,
        search = home.localSearch,
        loadNatives = { Natives.load(dirs) },
        io = OcThreads.store,
        main = OcThreads.main,
        lane = OcThreads.transcribe,
        schedule = { delayMs, task -> scheduleTask(delayMs, task) },
        log = { OcLog.line("OcTranscripts", it) },
    ).also { built ->
        podcast.transcripts = built
        // Home's episode view and transcripts view each get a record filter backed by the same
        // transcripts.
        home.episode.recordFilter = TranscriptApplyFirst(built)
        home.transcripts.recordFilter = TranscriptApplySecond(built)
        // Chained after the search's own sign-out handler.
        val searchReset = app.onSignedOut
        // Fans the sign-out event out to the earlier search handler and to the transcripts.
        app.onSignedOut = SignedOutFanout(searchReset, built)
    }
    // Skip settings come from the playback's skip state.
    val you = DesktopYou(app = app, library = library.library, skip = DesktopSkipSettings(playback.skip))
    // Only the exact value "1" turns this dev check on.
    val devPlayFirst = System.getenv("OC_DESKTOP_DEV_PLAY_FIRST") == "1"

    // A blank or unset `OC_DESKTOP_CAPTURE` disables capture.
    val capture = System.getenv("OC_DESKTOP_CAPTURE")?.takeIf { it.isNotBlank() }?.let(::File)
    // Capture waits 8,000 ms unless the variable holds a valid number.
    val captureMs = System.getenv("OC_DESKTOP_CAPTURE_MS")?.toLongOrNull() ?: 8_000L
    // Only the exact value "1" turns the Esc self-test on.
    val devEsc = System.getenv("OC_DESKTOP_DEV_ESC_SELFTEST") == "1"

    // The back handler and the history are shared by the keyboard handlers and by `HistoryInput`.
    val back = DesktopOcBack()
    val history = DesktopHistory()
    // Clipboard writes run off the UI thread.
    val shortcuts = ShortcutsHandle(
        clipboard = object : LinkClipboard { override fun copy(text: String) {
            // Clipboard failures are logged with the exception class only, so the copied text
            // never reaches the log.
            OcThreads.auth.execute {
                runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null) }
                    .onFailure { OcLog.line("OcDesktop", "clipboard failed ${it.javaClass.simpleName}") }
            }
        } },
    )
    // Chrome depends on the OS family reported by `os.name`.
    val chromePlatform = ChromePlatform.of(System.getProperty("os.name"))
    // History input is suppressed while a text field has focus.
    val historyInput = HistoryInput(back, history, chromePlatform) { shortcuts.textFocus.active }
    // Per-pixel translucency decides whether windows can be transparent; a headless run or a
    // failed query counts as unsupported.
    val translucency = if (GraphicsEnvironment.isHeadless()) false else runCatching {
        GraphicsEnvironment.getLocalGraphicsEnvironment()
            .defaultScreenDevice
            .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)
    }.getOrDefault(false)
    // The chrome used in window mode; panel mode computes its own chrome.
    val windowChrome = chromeFlags(chromePlatform, translucency)
    // Shared by the mode state and the geometry helpers, which update it with `updateAndGet`.
    val initialPrefs = AtomicReference(WindowPrefs.read(dirs.local))
    // The panel session is detected from the OS and the environment.
    val panelSession = panelSession(System.getProperty("os.name")) { name -> System.getenv(name) }
    OcLog.line("OcPanel", "session=$panelSession")
    // The volume starts from the saved prefs, sets the gain on the engine, and writes the prefs
    // back to the local directory on change.
    val volume = DesktopVolume(
        initial = VolumePrefs.read(dirs.local),
        sink = VolumeGainSetter(engine),
        save = { prefs -> prefs.write(dirs.local) },
    )
    // Headless runs assume 880; otherwise the usable screen height in AWT units, which is then
    // treated as dp.
    val workHeightDp = if (GraphicsEnvironment.isHeadless()) 880 else GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds.height
    // The fixed compact window height is derived from that work-area height.
    val screenHeight = WindowPrefs.fixedHeight(workHeightDp)

    // The loop returns here when the last window closes, so the shutdown below runs.
    application(exitProcessOnExit = false) {
        // `this` is the application scope, which the window and the tray use to end the loop.
        applicationContent(playback, video, volume, desktopVideo, library, trayResume, recording, trayQuickNow, downloads, podcast, transcripts, notifier, strings, chromePlatform, artworkLoader, translucency, windowChrome, initialPrefs, screenHeight, back, historyInput, shortcuts, dirs, panelSession, openLatest, openRecordingsHook, home, videoWindow, videoResolver, devPlay, launchStart, gallery, locale, exitAfterMs, app, devPlayFirst, devEsc, capture, captureMs, siteOpener, you, recordFlow, history, engine, this)
    }
    // Orderly shutdown once the application loop has ended.
    if (recording != null) recording.close()
    // Stops podcast polling before the services it uses are closed.
    podcast.poll.stop()
    // Closes whichever notifier the tray installed; it is `NoNotifier` if none was.
    notifier.get().close()
    downloads.close()
    transcripts.queue.close()
    // The app quits after the feature services have closed and before playback and the engine
    // stop.
    app.quit()
    playback.close()
    engine.stop()
    // The shared threads are shut down only after every service that posts to them has closed.
    OcThreads.shutdown()
    // The lock is released only after all shutdown work is done, so a new launch cannot start
    // while this one is still closing; it is null when the lock could not be used.
    lock?.close()
    OcLog.line("OcDesktop", "stop")
    // The log closes last, after the final "stop" line.
    OcLog.close()
}

/**
 * A public constant holding the app name.
 */
const val APP_NAME = "Tunewell"
