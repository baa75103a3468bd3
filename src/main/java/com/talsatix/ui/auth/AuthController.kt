package com.talsatix.ui.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.auth.DeviceSession
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.auth.SignInResult
import com.talsatix.shared.sync.SyncTransport
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

/**
 * Drives [session] for the account views. Session calls run on [lanes]; [ui] is written on
 * [main] only. [onAccountChanged] runs on the lane after the signed-in account changed.
 */
class AuthController(
    private val session: DeviceSession,
    private val lanes: ExecutorService,
    private val main: Executor,
    transport: () -> SyncTransport,
    private val log: (String) -> Unit,
    private val onAccountChanged: () -> Unit,
) {
    var ui by mutableStateOf(AuthUi())
        private set

    /** The account last published, to tell an account change from a refresh. */
    @Volatile private var shown: SessionState? = null

    fun refresh() = onLane("refresh") { publish(session.refresh()) }

    /** Applies a finished browser sign-in; called on [main]. */
    fun applySignIn(result: SignInResult, via: String) {
        log("signIn via=$via result=${result::class.simpleName}")
        when (result) {
            is SignInResult.SignedIn -> onLane("signIn") { publish(session.state()) }
            is SignInResult.NeedsConfirm -> ui = ui.copy(
                confirm = Confirm.OtherAccount(Note("auth:otherAccount", result.account.displayName ?: result.account.username)),
                message = null, secondary = null,
            )
            is SignInResult.Failed -> ui = ui.copy(
                message = Note(result.key),
                secondary = if (result.codeExpired) Note("auth:signIn.expired") else null,
            )
            SignInResult.Dropped -> Unit
        }
    }

    fun dismissMessage() {
        ui = ui.copy(message = null, secondary = null)
    }

    /** Closes the open question; a switch to another account left unanswered is declined. */
    fun dismissConfirm() {
        if (ui.confirm is Confirm.OtherAccount) confirmOtherAccount(false) else ui = ui.copy(confirm = null)
    }

    /** Signs out; with unsent changes and no [confirmedLoss], asks first. */
    fun signOut(confirmedLoss: Boolean) = onLane("signOut") {
        if (!confirmedLoss && session.unsentCount() > 0) {
            main.execute { ui = ui.copy(confirm = Confirm.SignOut) }
        } else {
            main.execute { ui = ui.copy(confirm = null) }
            publish(session.signOut())
        }
    }

    fun confirmOtherAccount(accept: Boolean) {
        ui = ui.copy(confirm = null)
        onLane("switch") { publish(session.confirmOtherAccount(accept)) }
    }

    private fun onLane(what: String, block: () -> Unit) {
        main.execute { ui = ui.copy(busy = true) }
        lanes.execute {
            try {
                block()
            } catch (e: Exception) {
                log("$what failed ${e.javaClass.simpleName}")
            } finally {
                main.execute { ui = ui.copy(busy = false) }
            }
        }
    }

    /** Runs on the lane: shows [state] and tells of an account change. */
    private fun publish(state: SessionState) {
        val pending = session.revokePending()
        val before = shown
        shown = state
        main.execute {
            ui = ui.copy(
                session = state,
                revokePending = pending,
                notice = if (pending && state is SessionState.SignedIn) Note("auth:signOut.revokePending") else null,
                message = if (state is SessionState.SignedIn) null else ui.message,
            )
        }
        if (account(before) != account(state)) onAccountChanged()
    }

    private fun account(state: SessionState?) = (state as? SessionState.SignedIn)?.account?.account
}
