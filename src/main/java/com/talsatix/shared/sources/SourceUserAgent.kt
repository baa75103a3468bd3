package com.talsatix.shared.sources

/** The User-Agent of requests to outside sources (feeds, directories). */
object SourceUserAgent {
    fun build(version: String?, platform: String): String =
        "TalsaTix/${version?.takeIf { it.isNotBlank() } ?: "0.0.0-dev"} ($platform; +https://talsatix.com)"
}
