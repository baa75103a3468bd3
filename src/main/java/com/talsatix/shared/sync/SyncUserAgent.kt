package com.talsatix.shared.sync

/** The User-Agent of the sync API requests. */
object SyncUserAgent {
    fun build(version: String?, platform: String): String =
        "TalsaTix/${version?.takeIf { it.isNotBlank() } ?: "0.0.0-dev"} ($platform)"
}
