/*
 * Fetches a URL through the logo cache and returns the Long it reports.
 */
package com.talsatix.desktop

import com.talsatix.app.artwork.CoilLogoCache

class PrefetchFetch(private val cache: CoilLogoCache) : (String) -> Long {
    override fun invoke(url: String): Long = cache.fetch(url)
}
