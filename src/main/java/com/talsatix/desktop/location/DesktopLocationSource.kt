package com.talsatix.desktop.location

import androidx.compose.runtime.mutableStateOf
import com.talsatix.app.home.SystemLocationPermission
import com.talsatix.app.nearby.FixSource
import com.talsatix.app.nearby.LocationSource
import com.talsatix.shared.nearby.GeoPoint
import java.util.concurrent.Executor
import kotlin.jvm.Volatile

/** How long a cached fix is reused instead of asking the locator again. */
const val LOCATION_LAST_MS = 60_000L

/** Time box for the explicit permission request, which waits on the user. */
const val LOCATION_REQUEST_MS = 120_000L

/**
 * The desktop [LocationSource] + [SystemLocationPermission]: one OS locator behind
 * both, so the nearby feature and the permission sheet see the same answer.
 *
 * Every locator call blocks, so all of them run on [lane]; results, state updates
 * and callbacks are handed back through [main]. A change of access is reported to
 * the bound refresh and to [onChange].
 */
class DesktopLocationSource(
    private val locator: OsLocator,
    private val useSetting: () -> String,
    private val lane: Executor,
    private val main: Executor,
    private val nowMs: () -> Long,
    private val log: (event: String, detail: String) -> Unit,
) : LocationSource, SystemLocationPermission {

    /**
     * Written only in apply on the lane, and read from any thread. It stays UNKNOWN until a
     * locator answers, so hasPermission is false before then.
     */
    @Volatile private var access = OsAccess.UNKNOWN
    @Volatile private var last: Pair<GeoPoint, Long>? = null

    // Volatile: set by bind, read on the main executor in notifyChange.
    @Volatile private var refresh: (() -> Unit)? = null
    /** Called on the main executor after every access change, independently of [bind]. */
    override var onChange: (() -> Unit)? = null
    /**
     * It is set only through openSettings and never cleared. recheck does nothing until the
     * settings pane has been opened once.
     */
    @Volatile private var settingsOpened = false

    /** Whether this OS has a usable locator; observable from composition. */
    private val availableStateHolder = mutableStateOf(false)
    var availableState: Boolean
        get() = availableStateHolder.value
        private set(value) { availableStateHolder.value = value }

    /** The OS location settings link, only while the locator supplies one. */
    override val openSettings: (() -> Unit)? = locator.openSettings?.let { base ->
        {
            settingsOpened = true
            base()
        }
    }

    fun bind(refresh: () -> Unit) {
        this.refresh = refresh
    }

    override fun hasPermission(): Boolean = access == OsAccess.GRANTED

    override fun granted(): Boolean = hasPermission()

    fun launch() {
        lane.execute {
            val available = locator.available()
            log("OcLocation", "os locator=${locator.word} available=$available")
            // availableState is backed by Compose state, so it is written on main. It is published
            // before the setting check, so it is set even when location use is off.
            main.execute { availableState = available }
            // The startup fix runs only when the setting is exactly "on". A locator that is not
            // available is never asked to locate.
            if (!available || useSetting() != "on") return@execute
            val t0 = nowMs()
            val result = locator.locate(10_000L)
            if (apply("launch", result, nowMs() - t0)) notifyChange()
        }
    }

    override fun fix(timeoutMs: Long, done: (GeoPoint?, FixSource) -> Unit) {
        if (!hasPermission()) {
            main.execute { done(null, FixSource.NONE) }
            return
        }
        val cached = last
        // The cached fix is reused for up to 60 s, inclusive. A fix stored at 1_000 serves until
        // nowMs reaches 61_000.
        if (cached != null && nowMs() - cached.second <= LOCATION_LAST_MS) {
            log("OcLocation", "fix source=last ageMs=${nowMs() - cached.second} timedout=false")
            main.execute { done(cached.first, FixSource.LAST) }
            return
        }
        lane.execute {
            val t0 = nowMs()
            val result = locator.locate(timeoutMs)
            val changed = apply("locate", result, nowMs() - t0)
            // Access is read after apply, so a point that arrives with a non-granted answer is
            // dropped.
            val point = if (access == OsAccess.GRANTED) result.point else null
            val src = if (point != null) "current" else "none"
            // Timed out means access is granted but no point came back. A denial is not logged as
            // a timeout.
            val timedOut = point == null && access == OsAccess.GRANTED
            log("OcLocation", "fix source=$src ageMs=${result.ageMs} timedout=$timedOut")
            main.execute { done(point, if (point != null) FixSource.CURRENT else FixSource.NONE) }
            if (changed) notifyChange()
        }
    }

    override fun request(done: (Boolean, Boolean) -> Unit) {
        // The "Enable location" tap: the one explicit prompt.
        lane.execute {
            val t0 = nowMs()
            val changed = apply("request", locator.request(LOCATION_REQUEST_MS), nowMs() - t0)
            // If the locator answered UNKNOWN, apply kept the prior access, so done reports that
            // instead.
            val answered = access
            main.execute { done(answered == OsAccess.GRANTED, answered == OsAccess.BLOCKED) }
            if (changed) notifyChange()
        }
    }

    /**
     * Focus returned after the OS settings were opened: ask the locator again,
     * unless access is already granted.
     */
    fun recheck() {
        // Once access is granted, the focus rechecks stop hitting the locator.
        if (!settingsOpened || hasPermission()) return
        lane.execute {
            val t0 = nowMs()
            // Prefer the access-only status query; a locator without one falls back to a fix.
            val result = locator.status()?.let { OsResult(it) } ?: locator.locate(10_000L)
            if (apply("recheck", result, nowMs() - t0)) notifyChange()
        }
    }

    private fun apply(op: String, result: OsResult, ms: Long): Boolean {
        val before = access
        // An UNKNOWN answer never replaces a known access. Every other answer, UNAVAILABLE
        // included, does.
        if (result.access != OsAccess.UNKNOWN) access = result.access
        // Only a point from a GRANTED result is cached. It is stamped with apply time, not the
        // reading's age, so an old reading still counts as fresh for LOCATION_LAST_MS.
        result.point?.let { if (result.access == OsAccess.GRANTED) last = it to nowMs() }
        log("OcLocation", "os " + op + " access=${result.access.word} point=${if (result.point != null) "yes" else "no"} ms=$ms")
        // True only when the stored access actually changed. Callers notify only then.
        return access != before
    }

    private fun notifyChange() {
        main.execute {
            refresh?.invoke()
            onChange?.invoke() // not gated on `refresh`: an unbound instance still notifies.
        }
    }
}
