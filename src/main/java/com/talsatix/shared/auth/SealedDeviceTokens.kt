/*
 * Keeps three sealed JSON entries (token, account, pending revoke) behind synchronized methods, so
 * reads and writes never interleave. Every public reader goes through get and every writer through
 * put, and both end in done, which fills that entry's cache. Fields are read with !!, so a stored
 * object without a field that the matching save writes throws on read.
 */
package com.talsatix.shared.auth

import com.talsatix.shared.store.AccountId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * The token, the account and the pending revoke, each sealed by [sealer] into its own file in
 * [dir] (the entry name binds the bytes to the file). What is opened once is kept in memory, so
 * later reads touch neither the files nor the key. A write that cannot be sealed throws.
 * An entry whose key is gone is deleted; one that cannot be opened now is retried on the next read.
 */
class SealedDeviceTokens(private val dir: File, private val sealer: Sealer) {
    /**
     * loaded separates "not read yet" from "read and empty": loaded true with value null means no
     * file, a deleted file or a cleared entry.
     */
    private class Entry(val name: String) {
        var loaded = false
        var value: JsonObject? = null
    }

    private val token = Entry("token")
    private val account = Entry("account")
    private val revoke = Entry("revoke")

    @Synchronized
    fun read(): TokenRead {
        // get returns null both for an empty entry and for a Transient open, so a key that cannot
        // be read now also yields None.
        val o = get(token) ?: return TokenRead.None
        return TokenRead.Present(AccountId(o.text("account")!!), DeviceToken(o.text("token")!!))
    }

    @Synchronized
    fun save(account: AccountId, token: DeviceToken) =
        put(this.token, buildJsonObject { put("account", account.value); put("token", token.reveal()) })

    @Synchronized
    fun clearIfCurrent(sent: DeviceToken): Boolean {
        // Goes through the cache, and DeviceToken equality compares the secret text; the account
        // entry is left as it is.
        val now = read() as? TokenRead.Present ?: return false
        if (now.token != sent) return false
        put(token, null)
        return true
    }

    @Synchronized
    fun clear() {
        put(token, null)
        put(account, null)
    }

    @Synchronized
    fun account(): SignedInAccount? = get(account)?.let {
        SignedInAccount(AccountId(it.text("id")!!), it.text("displayName"), it.text("username"))
    }

    @Synchronized
    fun saveAccount(account: SignedInAccount) = put(this.account, buildJsonObject {
        put("id", account.account.value); put("displayName", account.displayName); put("username", account.username)
    })

    @Synchronized
    fun pendingRevoke(): PendingRevoke? = get(revoke)?.let {
        PendingRevoke(AccountId(it.text("account")!!), DeviceToken(it.text("token")!!))
    }

    @Synchronized
    fun putPendingRevoke(pending: PendingRevoke) = put(revoke, buildJsonObject {
        put("account", pending.account.value); put("token", pending.token.reveal())
    })

    @Synchronized
    fun dropPendingRevoke() = put(revoke, null)

    private fun file(e: Entry) = File(dir, "${e.name}.sealed")

    private fun get(e: Entry): JsonObject? {
        // Once loaded, the cache answers, even with null, and no file or key is touched.
        if (e.loaded) return e.value
        val f = file(e)
        if (!f.isFile) return done(e, null)
        return when (val opened = sealer.open("device.${e.name}", f.readBytes())) {
            is Opened.Data -> done(e, Json.parseToJsonElement(opened.bytes.decodeToString()).jsonObject)
            // The file is deleted and null is cached, so later reads return null without opening
            // it again.
            Opened.KeyGone -> { f.delete(); done(e, null) }
            // No done here: loaded stays false, so the next get opens the file again.
            Opened.Transient -> null
        }
    }

    private fun put(e: Entry, value: JsonObject?) {
        val f = file(e)
        if (value == null) {
            Files.deleteIfExists(f.toPath())
        } else {
            // The name passed here matches the one get passes to open, for example "device.token".
            val sealed = sealer.seal("device.${e.name}", value.toString().toByteArray())
            // The sealed bytes go to a temporary file in the same directory and are then moved
            // over the entry file atomically. A reader therefore never sees a half-written entry.
            // If seal throws, neither the file nor the cache changes.
            val tmp = File(dir, "${e.name}.tmp")
            tmp.writeBytes(sealed)
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
        // The cache is updated only after the disk change has gone through.
        done(e, value)
    }

    private fun done(e: Entry, value: JsonObject?): JsonObject? {
        e.value = value
        e.loaded = true
        return value
    }

    /**
     * Null for a missing key, a non-primitive value or a non-string primitive such as the number
     * 5.
     */
    private fun JsonObject.text(key: String): String? = this[key]?.jsonPrimitive?.takeIf { it.isString }?.content

    override fun toString(): String = "SealedDeviceTokens(redacted)"
}
