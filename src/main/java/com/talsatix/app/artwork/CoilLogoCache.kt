package com.talsatix.app.artwork

import coil3.ImageLoader
import coil3.PlatformContext
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import kotlinx.coroutines.runBlocking

/** Station logos in the artwork loader's disk cache: whether one is kept, and fetching one into it. */
class CoilLogoCache(private val loader: ImageLoader, private val context: PlatformContext) {
    /** The kept size of [url] in bytes, or null when it is not on disk. */
    private fun keptBytes(url: String): Long? {
        val cache = loader.diskCache ?: return null
        return cache.openSnapshot(url)?.use { cache.fileSystem.metadataOrNull(it.data)?.size ?: 0L }
    }

    /** Whether [url] is on disk already. */
    fun isFresh(url: String): Boolean = keptBytes(url) != null

    /** Fetches [url] into the disk cache (no decoded copy stays in memory); the bytes it takes, or -1 on failure. Blocking. */
    fun fetch(url: String): Long {
        val request = ImageRequest.Builder(context).data(url).memoryCachePolicy(CachePolicy.DISABLED).build()
        val ok = runCatching { runBlocking { loader.execute(request) } is SuccessResult }.getOrDefault(false)
        return if (ok) keptBytes(url) ?: 0L else -1L
    }
}
