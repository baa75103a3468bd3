package com.talsatix.desktop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.talsatix.app.catalog.StationCatalogController
import com.talsatix.desktop.audio.DesktopVolume
import com.talsatix.desktop.download.DesktopDownloads
import com.talsatix.desktop.media.OsMedia
import com.talsatix.desktop.media.osMediaState
import com.talsatix.desktop.platform.AppDirs
import com.talsatix.desktop.platform.OcLog
import com.talsatix.desktop.platform.OcThreads
import com.talsatix.desktop.platform.VolumePrefs
import com.talsatix.desktop.platform.WindowMode
import com.talsatix.desktop.platform.WindowPrefs
import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.desktop.record.DesktopRecording
import com.talsatix.desktop.session.DesktopApp
import com.talsatix.desktop.shell.chrome.windowPositionIfOnScreen
import com.talsatix.desktop.shell.panel.PanelController
import com.talsatix.desktop.shell.panel.WindowModeState
import com.talsatix.desktop.store.DesktopLibrary
import com.talsatix.desktop.tray.Tray
import com.talsatix.desktop.tray.TrayQuick
import com.talsatix.desktop.tray.TrayResume
import com.talsatix.desktop.tray.trayQuickOf
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.RefreshResult
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.parseRefresh
import com.talsatix.shared.player.parseSafeMediaUrl
import com.talsatix.shared.player.playableId
import com.talsatix.shared.player.refreshRequest
import com.talsatix.shared.player.songart.SongArtCache
import com.talsatix.shared.player.songart.SongArtFetcher
import com.talsatix.shared.sources.DeezerDirect
import com.talsatix.shared.sources.radiobrowser.RbStation
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.sync.UnreachableReason
import com.talsatix.ui.strings.DesktopOcStrings
import com.talsatix.ui.strings.OcStr
import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.Rectangle
import java.io.File
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JOptionPane

/**
 * Avisa de que la app ya está abierta, en el idioma elegido; sin pantalla,
 * lo escribe en la consola.
 */
private fun showAlreadyOpen() {
    val strings = DesktopOcStrings.load(chooseLocale(System.getenv("OC_DESKTOP_LOCALE")))
    val message = strings.text(OcStr.desktop_app_already_running)
    // With no display, a dialog cannot be shown, so the message goes to standard output.
    if (GraphicsEnvironment.isHeadless()) {
        println(message)
    } else {
        JOptionPane.showMessageDialog(null, message, "TalsaTix", JOptionPane.INFORMATION_MESSAGE)
    }
}

/** Versión empaquetada en ocversion.txt, o "0.0.0-dev" si el recurso no está. */
private fun appVersion(): String =
    object {}.javaClass.getResourceAsStream("/ocversion.txt")?.use {
        // Trimming removes the trailing newline from the resource file.
        it.readBytes().toString(Charsets.UTF_8).trim()
    } ?: "0.0.0-dev"

/** Reproduce una URL de prueba si pasa el filtro de URLs seguras; si no, registra el rechazo. */
fun playDev(playback: DesktopPlayback, raw: String) {
    when (val r = parseSafeMediaUrl(raw)) {
        is SafeMediaUrlResult.Ok -> {
            // The id is fixed, so every dev play uses the same item id.
            val item = PlayableItem(playableId(PlayableKind.RADIO, "dev"), PlayableKind.RADIO, r.url.host, null, r.url)
            playback.play(listOf(item), 0)
        }
        is SafeMediaUrlResult.Rejected -> OcLog.line("OcDesktop", "dev play refused reason=${r.reason}")
    }
}

/** La ventana se ve y no está minimizada. */
private fun FrameWindowScope.windowShowing(): Boolean =
    window.isShowing && (window.extendedState and java.awt.Frame.ICONIFIED) == 0

/** Muestra la ventana (o el panel, en modo panel) y pide traerla al frente. */
private fun showWindow(
    modeState: WindowModeState, panel: PanelController, raiseTick: MutableIntState,
    windowShown: MutableState<Boolean>, anchor: Point?,
) {
    if (modeState.effective == WindowMode.PANEL) {
        // If the panel is already shown, it is raised instead of being shown again at a new
        // anchor.
        if (panel.shown) raiseTick.intValue++ else panel.show(anchor)
    } else {
        windowShown.value = true
        // The tick only signals a change, so raising works even when the window is already shown.
        raiseTick.intValue++
    }
}

/** Publica al SO el estado de lo que suena y actualiza la bandeja. */
private fun osPush(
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
    // An item marked restored is passed on as null, so it is published as nothing playing while
    // position and queue data are still sent.
    val now = playback.now
    val base = osMediaState(
        if (now?.restored == true) null else now,
        playback.positionMs(),
        playback.queueCurrent,
        playback.queueCount,
        playback.previousItem != null,
        System.nanoTime(),
    )
    // When muted, the OS and the tray both receive volume 0, whatever the stored level is.
    val snapshot = base.copy(volume = if (volume.muted) 0f else volume.level)
    osMedia.value.publish(snapshot)

    val quick = trayQuickOf(
        view = lib.library.view,
        latest = lib.latest.rows(),
        resume = trayResume.current(),
        nowMs = System.currentTimeMillis(),
    ).copy(recordings = recording != null)
    trayQuickNow.set(quick)
    // The tray receives the same snapshot as the OS, including the muted volume.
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
    // An unspecified position has no coordinates to record, so the saved geometry keeps its
    // earlier values.
    if (pos.isSpecified) {
        prefsRef.updateAndGet {
            it.withGeometry(
                wide = !on,
                x = pos.x.value.toInt(),
                y = pos.y.value.toInt(),
                w = windowState.size.width.value.toInt(),
                h = windowState.size.height.value.toInt(),
                maximized = windowState.placement == WindowPlacement.Maximized,
            )
        }
    }
    // 2) Conmutar y aplicar el ENTRANTE (de-maximizar SIEMPRE primero).
    if (on) {
        modeState.chooseWide(true)
        val geo = prefsRef.get().wideBounds
        // The wide size is computed against the work area, not against the full screen.
        val (w, h) = WindowPrefs.wideSize(geo, workArea.width, workArea.height)
        windowState.placement = WindowPlacement.Floating
        windowState.size = DpSize(w.dp, h.dp)
        // Both saved coordinates must exist and be on screen; otherwise the wide window is
        // centred.
        windowState.position = geo.x?.let { x -> geo.y?.let { y -> windowPositionIfOnScreen(x, y) } }
            ?: WindowPosition.Aligned(Alignment.Center)
    } else {
        modeState.chooseWide(false)
        windowState.placement = WindowPlacement.Floating
        windowState.size = DpSize(480.dp, windowHeightDp.dp)
        // Compact mode is always 480 dp wide. Without a valid saved position, the window keeps its
        // current position instead of being centred.
        prefsRef.get().let { p ->
            p.x?.let { x -> p.y?.let { y -> windowPositionIfOnScreen(x, y) } }?.let { windowState.position = it }
        }
    }
    OcLog.line("OcWindow", "layout=${if (on) "wide" else "compact"}")
}

private fun switchMode(
    windowShown: MutableState<Boolean>,
    modeState: WindowModeState,
    panel: PanelController,
    m: WindowMode,
) {
    // Ocultar la ventana antes de cambiar de modo.
    windowShown.value = false
    // The window is hidden before the mode changes, so it stays hidden in panel mode. In any other
    // mode it goes from false to true.
    modeState.choose(m)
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
    val f = OcThreads.sync.schedule(run, delay, TimeUnit.MILLISECONDS)
    // A task that is already running is not interrupted. Only a pending one is dropped.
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
    it.direct = songArtDirect
    it.cache = songArtCache
}

private fun onPlayingChanged(app: DesktopApp, playing: Boolean) {
    app.runner.playing(playing)
}

private fun logVideoEvent(line: String) {
    OcLog.line("OcVideo", line)
}

private fun logVideoStatus(line: String) {
    OcLog.line("OcVideo", line)
}

private fun setSyncRunning(lib: DesktopLibrary, v: Boolean) {
    lib.library.syncRunning = v
}

/** Refresca la fuente del ítem en el hilo de sync (el intercambio bloquea). */
private fun refreshSource(
    downloadsApi: SyncTransport,
    item: PlayableItem,
    done: (RefreshResult, PlayableItem?) -> Unit,
) {
    OcThreads.sync.execute {
        val req = refreshRequest(item)
        // When no request can be built, nothing is sent and done gets SKIPPED with no fresh item.
        if (req == null) {
            done(RefreshResult.SKIPPED, null)
        } else {
            // Any Exception becomes an unreachable connection, so done is still called. Done runs
            // on the sync thread, not the main one.
            val answer = try {
                downloadsApi.exchange(req)
            } catch (e: Exception) {
                SyncAnswer.Unreachable(UnreachableReason.CONNECTION)
            }
            // The time is read after the exchange returns, not before it.
            val (result, fresh) = parseRefresh(item, answer, System.currentTimeMillis())
            done(result, fresh)
        }
    }
}

private fun logDownload(line: String) {
    OcLog.line("OcDownload", line)
}

private fun playItem(playback: DesktopPlayback, item: PlayableItem) {
    playback.play(listOf(item), 0)
}

/** Primero el archivo de la grabación en curso y, si no, lo ya bajado. */
private fun recordingFileFor(r: DesktopRecording, downloaded: (String) -> Path?, address: String): Path? =
    r.playback.fileFor(address) ?: downloaded(address)

private fun logTagged(tag: String, line: String) {
    OcLog.line(tag, line)
}

private fun saveLogosPrefetchAt(app: DesktopApp, at: Long) {
    app.store.putSetting(AccountId.DEVICE, "logos.prefetch.at", at.toString(), false)
}

/** Aplica la política de la fuente seguida (un fallo se ignora) y arranca el catálogo. */
private fun startCatalog(catalogController: StationCatalogController, lib: DesktopLibrary) {
    // A null followed source is skipped, and a failing refreshPolicy does not stop the catalog
    // from starting.
    runCatching { lib.followed?.refreshPolicy() }
    catalogController.onStart()
}

private fun logTaggedLine(tag: String, line: String) {
    OcLog.line(tag, line)
}

private fun rememberStation(app: DesktopApp, rb: RbStation) {
    // A store failure is dropped, and the station is simply not remembered.
    runCatching { app.store.rememberRbStation(rb) }
}

/** El archivo descargado del ítem, solo si existe. */
private fun downloadedFile(downloads: DesktopDownloads, itemId: String): File? =
    downloads.fileOf(itemId).toFile().takeIf { it.isFile }

private fun logSearch(line: String) {
    OcLog.line("OcSearch", line)
}

private fun scheduleTask(delayMs: Long, task: () -> Unit) {
    // Unlike scheduleCancelable, this keeps no handle, so the task cannot be cancelled.
    OcThreads.sync.schedule({ task() }, delayMs, TimeUnit.MILLISECONDS)
}

private fun logTranscribe(line: String) {
    OcLog.line("OcTranscribe", line)
}

private fun env(name: String): String? = System.getenv(name)

/** Guarda en el hilo de store; un fallo de escritura se ignora. */
private fun VolumePrefs.saveInBackground(dirs: AppDirs) {
    OcThreads.store.execute {
        // A failed write is dropped, so the volume preference may not persist.
        runCatching { write(dirs.local) }
    }
}

private fun logPanel(line: String) {
    OcLog.line("OcPanel", line)
}

private fun showLatest(
    latestTick: MutableIntState, modeState: WindowModeState, panel: PanelController,
    raiseTick: MutableIntState, windowShown: MutableState<Boolean>,
) {
    showWindow(modeState, panel, raiseTick, windowShown, null)
    // The window is shown first, then the tick moves, so observers act on a visible window.
    latestTick.intValue++
}

private fun showRecordings(
    recordingsTick: MutableIntState, modeState: WindowModeState, panel: PanelController,
    raiseTick: MutableIntState, windowShown: MutableState<Boolean>,
) {
    showWindow(modeState, panel, raiseTick, windowShown, null)
    // The window is shown first, then the tick moves, so observers act on a visible window.
    recordingsTick.intValue++
}
