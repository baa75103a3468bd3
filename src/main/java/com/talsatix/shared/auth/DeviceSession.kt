package com.talsatix.shared.auth

import com.talsatix.shared.store.AccountData
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.StoreClock
import com.talsatix.shared.store.WriteResult
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.security.MessageDigest
import java.util.Base64

/**
 * The device's side of the account protocol: the browser sign-in (begin, then complete with the
 * code the return carried, proven by the flow's PKCE verifier), the session check, sign-out with
 * the account wipe, the switch to another account, and telling the server to forget the device.
 * Every call blocks on the network; callers run it off the UI thread.
 */
class DeviceSession(
    private val transport: SyncTransport,
    private val revokeTransport: SyncTransport,
    private val tokens: DeviceTokens,
    private val accountData: AccountData,
    private val clock: StoreClock,
    private val random: (Int) -> ByteArray,
) {
    /** A completed sign-in held until the user confirms the switch to its account. */
    @Volatile private var switching: Pair<SignedInAccount, DeviceToken>? = null

    /** The session as the token store has it. */
    fun state(): SessionState {
        val now = tokens.read()
        val known = tokens.account()
        return when {
            now is TokenRead.Present ->
                SessionState.SignedIn(known?.takeIf { it.account == now.account } ?: SignedInAccount(now.account, null, null))
            // The token went but the account stayed: the server revoked it.
            known != null -> SessionState.SignedOut(SignedOutReason.REVOKED)
            else -> SessionState.Device
        }
    }

    /** Starts a browser sign-in returning to [port]; the page's address, or null. */
    fun beginDesktop(deviceName: String, locale: String?, port: Int): String? {
        val state = b64(random(24))
        val verifier = b64(random(32))
        val answer = transport.exchange(SyncRequest("POST", "/v1/auth/desktop/begin", buildJsonObject {
            put("deviceName", deviceName)
            put("locale", locale)
            put("port", port)
            put("state", state)
            put("challenge", b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())))
        }.toString()))
        val url = ok(answer)?.text("url") ?: return null
        tokens.putFlow(PendingFlow(state, verifier, clock.wallMs() + FLOW_MS))
        return url
    }

    /** Exchanges the returned [code] for a device token. */
    fun complete(code: String, state: String): SignInResult {
        val flow = SignInFlow.acceptLink(tokens.flow(), code, state, clock.wallMs())
            ?: return SignInResult.Failed(FAILED, codeExpired = true)
        tokens.dropFlow()
        val answer = transport.exchange(SyncRequest("POST", "/v1/auth/desktop/complete", buildJsonObject {
            put("code", code)
            put("state", state)
            put("verifier", flow.verifier)
        }.toString()))
        if (answer !is SyncAnswer.Http || answer.status >= 500) return SignInResult.Failed(UNAVAILABLE, codeExpired = false)
        val o = ok(answer)
        val token = o?.text("token")
        val account = o?.get("account")?.let(::accountOf)
        if (token == null || account == null) {
            return SignInResult.Failed(FAILED, codeExpired = json(answer)?.text("error") == "code_expired")
        }
        val previous = tokens.account()
        if (previous != null && previous.account != account.account) {
            switching = account to DeviceToken(token)
            return SignInResult.NeedsConfirm(account)
        }
        adopt(account, DeviceToken(token))
        return SignInResult.SignedIn(account)
    }

    /**
     * Answers a switch to another account: accepting wipes the earlier account's local data and
     * keeps the new sign-in; declining has the server forget the new token.
     */
    fun confirmOtherAccount(accept: Boolean): SessionState {
        val (account, token) = switching ?: return state()
        switching = null
        val old = tokens.account()?.account
        if (accept && (old == null || accountData.deleteAccount(old) == WriteResult.COMMITTED)) {
            adopt(account, token)
        } else {
            tokens.putPendingRevoke(PendingRevoke(account.account, token))
            retryRevoke()
        }
        return state()
    }

    /** Checks the token with the server (a refused one is cleared by the transport) and retries a pending revoke. */
    fun refresh(): SessionState {
        retryRevoke()
        val now = tokens.read() as? TokenRead.Present ?: return state()
        val answer = transport.exchange(SyncRequest("GET", "/v1/auth/session", account = now.account))
        ok(answer)?.get("account")?.let(::accountOf)?.takeIf { it.account == now.account }?.let {
            if (it != tokens.account()) tokens.saveAccount(it)
        }
        return state()
    }

    /** Local changes of the current account that the server has not taken. */
    fun unsentCount(): Long {
        val owner = (tokens.read() as? TokenRead.Present)?.account ?: tokens.account()?.account ?: return 0
        return accountData.unsentCount(owner)
    }

    /** Signs out: the token is to be revoked, the account forgotten and its local data wiped. */
    fun signOut(): SessionState {
        val now = tokens.read() as? TokenRead.Present
        val owner = now?.account ?: tokens.account()?.account
        now?.let { tokens.putPendingRevoke(PendingRevoke(it.account, it.token)) }
        tokens.clear()
        owner?.let { accountData.deleteAccount(it) }
        retryRevoke()
        return state()
    }

    fun revokePending(): Boolean = tokens.pendingRevoke() != null

    /** Tells the server to forget this device's token; whether it answered. */
    fun forgetDevice(): Boolean {
        val now = tokens.read() as? TokenRead.Present ?: return false
        tokens.putPendingRevoke(PendingRevoke(now.account, now.token))
        return retryRevoke()
    }

    /** Sends the pending revoke, if any; true when none is left. */
    private fun retryRevoke(): Boolean {
        val pending = tokens.pendingRevoke() ?: return true
        val answer = revokeTransport.exchange(SyncRequest("POST", "/v1/auth/revoke", account = pending.account))
        // A 401 means the server no longer knows the token either.
        if (answer is SyncAnswer.Http && (answer.status in 200..299 || answer.status == 401)) {
            tokens.dropPendingRevoke()
            return true
        }
        return false
    }

    private fun adopt(account: SignedInAccount, token: DeviceToken) {
        tokens.save(account.account, token)
        tokens.saveAccount(account)
    }

    private fun json(answer: SyncAnswer): JsonObject? =
        (answer as? SyncAnswer.Http)?.let { runCatching { Json.parseToJsonElement(it.body).jsonObject }.getOrNull() }

    private fun ok(answer: SyncAnswer): JsonObject? =
        if (answer is SyncAnswer.Http && answer.status == 200) json(answer) else null

    private fun accountOf(e: JsonElement): SignedInAccount? = runCatching {
        val o = e.jsonObject
        SignedInAccount(AccountId(o.text("id")!!), o.text("displayName"), o.text("username"))
    }.getOrNull()

    private fun JsonObject.text(key: String): String? = this[key]?.jsonPrimitive?.takeIf { it.isString }?.content

    private fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    companion object {
        /** A flow lapses with the loopback listener, ten minutes after it began. */
        const val FLOW_MS = 600_000L
        const val FAILED = "auth:signIn.failed"
        const val UNAVAILABLE = "auth:signIn.unavailable"
    }
}
