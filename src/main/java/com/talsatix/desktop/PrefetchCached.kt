/*
 * Tells prefetching whether the cached logo for a URL is still fresh.
 */
package com.talsatix.desktop

import com.talsatix.app.artwork.CoilLogoCache

class PrefetchCached(private val cache: CoilLogoCache) : (String) -> Boolean {
    override fun invoke(url: String): Boolean = cache.isFresh(url)
}
