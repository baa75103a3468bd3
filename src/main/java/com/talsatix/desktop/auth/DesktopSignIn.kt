/*
 * Runs one desktop sign-in attempt at a time through a localhost listener. start binds a
 * LoopbackListener, asks begin for a URL using the bound port, and opens that URL in the browser.
 * The listener calls the inner Attempt to check and finish each returned verdict, and calls ended
 * when it stops. ended reports an event only if that attempt is still current. The lock guards
 * current, so a new start or cancel closes the old listener and cancels the flow before storing
 * the next attempt.
 */
package com.talsatix.desktop.auth

import com.talsatix.desktop.auth.net.LoopbackEnd
import com.talsatix.desktop.auth.net.LoopbackHandler
import com.talsatix.desktop.auth.net.LoopbackListener
import com.talsatix.desktop.auth.net.PageKind
import com.talsatix.shared.auth.PendingFlow
import com.talsatix.shared.auth.SignInFlow
import com.talsatix.shared.auth.SignInResult
import com.talsatix.ui.strings.DesktopOcStrings
import com.talsatix.ui.strings.OcStr

/**
 * The desktop half of the localhost return. One attempt at a time:
 * starting again (or [cancel]) closes the previous listener AND aborts
 * the pending flow.
 *
 * Results are delivered through [onEvent].
 */
class DesktopSignIn(
    private val begin: (deviceName: String, locale: String?, port: Int) -> String?,
    private val complete: (code: String, state: String) -> SignInResult,
    private val flow: () -> PendingFlow?,
    private val cancelFlow: () -> Unit,
    private val nowMs: () -> Long,
    private val opener: BrowserOpener,
    private val executor: java.util.concurrent.Executor,
    private val strings: DesktopOcStrings,
    private val log: (String) -> Unit,
    private val onEvent: (DesktopSignInEvent) -> Unit,
    private val osName: String = System.getProperty("os.name") ?: "",
    private val tickMs: Int = 100,
) {
    /**
     * Guards current. start holds it for its whole body, so begin and opener.open also run while
     * it is held.
     */
    private val lock = Any()
    private var current: Attempt? = null

    /** The device name sent with the begin request, chosen by OS. */
    fun deviceName(): String = strings.text(
        when {
            // Windows and Mac match by prefix and Linux anywhere in the name. An empty osName
            // falls through to the other name.
            osName.startsWith("Windows", ignoreCase = true) -> OcStr.desktop_sign_in_name_windows
            osName.startsWith("Mac", ignoreCase = true) -> OcStr.desktop_sign_in_name_mac
            osName.contains("linux", ignoreCase = true) -> OcStr.desktop_sign_in_name_linux
            else -> OcStr.desktop_sign_in_name_other
        },
    )

    /** Binds the listener, opens the browser, returns the opened URL. */
    fun start(locale: String?, signup: Boolean = false): String? = synchronized(lock) {
        // Once current changes, later callbacks from the old listener fail the identity check in
        // ended and are ignored.
        closeCurrent()
        val attempt = Attempt()
        val startedAt = nowMs()
        // The expiry check also fires if the clock goes back before startedAt, because a negative
        // difference is outside the range. For example, 600_001 ms elapsed expires.
        val server = LoopbackListener(
            attempt,
            { kind ->
                ReturnPage.html(
                    strings.text(OcStr.desktop_sign_in_return_title),
                    strings.text(
                        when (kind) {
                            PageKind.DONE -> OcStr.desktop_sign_in_return_done
                            PageKind.FAILED -> OcStr.desktop_sign_in_return_failed
                            PageKind.CANCELLED -> OcStr.desktop_sign_in_return_cancelled
                        }
                    ),
                    strings.locale,
                )
            },
            // Expires ten minutes after start.
            { nowMs() - startedAt !in 0..600_000L },
            { end -> ended(attempt, end) },
            { tag -> log("signin.return $tag") },
            executor,
            tickMs,
        )
        // Set before current is assigned, because closeCurrent reads the lateinit listener of
        // whatever attempt is current.
        attempt.listener = server
        current = attempt

        val port = try {
            server.open()
        } catch (e: Exception) {
            // Only current is cleared here, not closeCurrent, so cancelFlow is not called before
            // begin has run.
            current = null
            log("signin.return interrupted")
            onEvent(DesktopSignInEvent.Interrupted)
            return null
        }
        // begin gets the bound port so the web flow can return to this listener.
        val url = begin(deviceName(), locale, port)
        if (url == null) {
            // Closes the bound listener and cancels the flow before reporting.
            closeCurrent()
            log("signin.return interrupted")
            onEvent(DesktopSignInEvent.Interrupted)
            return null
        }
        val target = if (signup) SignInFlow.signupUrl(url) else url
        log("signin.start signup=$signup")
        // A browser failure is only reported. The attempt stays live and the URL is still
        // returned.
        if (!opener.open(target)) onEvent(DesktopSignInEvent.BrowserFailed(target))
        return target
    }

    /** Aborts the current attempt, if any. */
    fun cancel() {
        synchronized(lock) { closeCurrent() }
    }

    /**
     * current is cleared first, so any later end from this listener finds no match in ended.
     */
    private fun closeCurrent() {
        val old = current ?: return
        current = null
        old.listener.close()
        cancelFlow()
    }

    private fun ended(attempt: Attempt, end: LoopbackEnd) {
        // Only the current attempt may report. A CLOSED end leaves current untouched even when it
        // matches.
        val live = synchronized(lock) {
            val match = current === attempt
            if (match && end != LoopbackEnd.CLOSED) current = null
            match
        }
        // onEvent runs outside the lock.
        if (!live) return
        when (end) {
            // If cancelled was set, the result is Cancelled. With no stored result it is
            // Finished(Dropped).
            LoopbackEnd.ACCEPTED -> onEvent(
                if (attempt.cancelled) DesktopSignInEvent.Cancelled
                else DesktopSignInEvent.Finished(attempt.result ?: SignInResult.Dropped),
            )
            LoopbackEnd.EXPIRED -> {
                cancelFlow()
                onEvent(DesktopSignInEvent.Expired)
            }
            LoopbackEnd.INTERRUPTED -> {
                cancelFlow()
                onEvent(DesktopSignInEvent.Interrupted)
            }
            LoopbackEnd.CLOSED -> Unit
        }
    }

    private inner class Attempt : LoopbackHandler {
        @Volatile var result: SignInResult? = null
        @Volatile var cancelled: Boolean = false
        lateinit var listener: LoopbackListener

        /**
         * Checks the verdict against the pending flow at the current time without completing it. A
         * Refuse never matches.
         */
        override fun matches(verdict: LoopbackVerdict): Boolean = when (verdict) {
            is LoopbackVerdict.Accept -> SignInFlow.acceptLink(flow(), verdict.code, verdict.state, nowMs()) != null
            is LoopbackVerdict.Cancel -> SignInFlow.acceptCancel(flow(), verdict.state, nowMs())
            is LoopbackVerdict.Refuse -> false
        }

        /**
         * Completes an accepted verdict and picks the page to show;
         * any other verdict cancels the flow.
         */
        override fun finish(verdict: LoopbackVerdict): PageKind = when (verdict) {
            is LoopbackVerdict.Accept -> {
                // The outcome goes into the volatile result so ended can read it, possibly on
                // another thread.
                val outcome = complete(verdict.code, verdict.state)
                result = outcome
                when (outcome) {
                    is SignInResult.SignedIn, is SignInResult.NeedsConfirm -> PageKind.DONE
                    else -> {
                        // Any other result fails the sign-in; abort the flow.
                        cancelFlow()
                        PageKind.FAILED
                    }
                }
            }
            else -> {
                // Set before the listener reports ACCEPTED, so ended sends Cancelled instead of
                // Finished.
                cancelled = true
                cancelFlow()
                PageKind.CANCELLED
            }
        }
    }
}
