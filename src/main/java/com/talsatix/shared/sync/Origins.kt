package com.talsatix.shared.sync

/**
 * The one setting that points the code's server origins at this machine. When the system
 * property `oc.origin` (or the environment variable `OC_DESKTOP_ORIGIN`) holds a base URL such as
 * `http://localhost:8080`, a URL on one of [HOSTS] is sent to that base with the host as the first
 * path segment: `https://api.app.example/v1/x` becomes `http://localhost:8080/api.app.example/v1/x`.
 * Unset, every URL stays as the code names it.
 */
object Origins {
    val HOSTS = setOf(
        "api.app.example",
        "stream-origin.example",
        "tunewell.example",
        "service.example",
        "castsite.example",
        "huggingface.co",
        "all.api.radio-browser.info",
    )

    fun local(): String? =
        (System.getProperty("oc.origin") ?: System.getenv("OC_DESKTOP_ORIGIN"))?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    fun resolve(url: String): String {
        val base = local() ?: return url
        if (!url.startsWith("https://")) return url
        val rest = url.removePrefix("https://")
        val host = rest.substringBefore('/').substringBefore('?')
        return if (host in HOSTS) "$base/$rest" else url
    }
}
