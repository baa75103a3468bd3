package com.talsatix.shared.account

/** The address of an account's avatar [image]: as given when absolute, else under [base]; null for none. */
fun resolveAvatar(image: String?, base: String): String? {
    val path = image?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    if (path.startsWith("http://") || path.startsWith("https://")) return path
    return base.trimEnd('/') + "/" + path.trimStart('/')
}
