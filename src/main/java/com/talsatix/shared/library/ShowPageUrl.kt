package com.talsatix.shared.library

import com.talsatix.shared.nav.SITE_ORIGIN

private const val SHOW_PATH = "/podcasts/"

/** The site page of the show with [slug]. */
fun showPageUrl(slug: String): String = SITE_ORIGIN + SHOW_PATH + slug

/** The show slug of a site show page address, or null for any other address. */
fun slugOfShowPage(url: String): String? =
    url.trim().removeSuffix("/").takeIf { it.startsWith(SITE_ORIGIN + SHOW_PATH) }
        ?.removePrefix(SITE_ORIGIN + SHOW_PATH)?.takeIf { it.isNotEmpty() && '/' !in it && '?' !in it }
