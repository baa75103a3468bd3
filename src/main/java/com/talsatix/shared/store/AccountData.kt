package com.talsatix.shared.store

/** What the session asks of an account's local data before it signs out. */
interface AccountData {
    /** Local changes not yet sent to the server. */
    fun unsentCount(account: AccountId): Long

    /** Deletes every local row of [account]. */
    fun deleteAccount(account: AccountId): WriteResult
}
