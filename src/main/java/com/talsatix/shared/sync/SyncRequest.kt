package com.talsatix.shared.sync

import com.talsatix.shared.store.AccountId

/**
 * One request to a server origin. [path] starts with `/` and may carry a query. A request with
 * an [account] is signed with that account's device token; [etag] is sent as `If-None-Match`.
 */
data class SyncRequest(
    val method: String,
    val path: String,
    val body: String? = null,
    val etag: String? = null,
    val account: AccountId? = null,
)
