package com.talsatix.desktop

import coil3.ComponentRegistry
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.Uri
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.network.NetworkClient
import coil3.network.NetworkFetcher
import com.talsatix.app.artwork.TextSvgDecoder
import com.talsatix.app.artwork.UrlConnectionNetworkClient
import java.nio.file.Path
import okio.Path.Companion.toOkioPath

/**
 * Artwork image loaders for the desktop target, built on Coil3's own caches.
 *   * memory  — 15 %-of-heap in-process LRU: decoded bitmaps stay resident.
 *   * disk    — 100 MB, only when a cache directory is given.
 */

private const val MEMORY_PERCENT = 0.15 // share of heap for decoded bitmaps
/**
 * 100 * 1024 * 1024 = 104,857,600 bytes.
 */
private const val DISK_BYTES = 100L * 1024 * 1024 // 100 MB on-disk bytes cache

/** Loader with the network fetcher, TextSvgDecoder and a memory cache (no disk cache). */
fun desktopArtworkLoader(): ImageLoader = artworkLoaderOn { UrlConnectionNetworkClient() }

/** Same as [desktopArtworkLoader], plus a disk cache stored in [dir]. */
fun desktopArtworkLoaderCached(dir: Path): ImageLoader = artworkLoaderOn(dir) { UrlConnectionNetworkClient() }

/** Loader without a disk cache that fetches through [client]. */
fun artworkLoaderOn(client: () -> NetworkClient): ImageLoader = artworkLoaderOn(null, client)

private fun artworkLoaderOn(
    diskDir: Path?,
    client: () -> NetworkClient,
): ImageLoader {
    val components =
        ComponentRegistry.Builder()
            // Network fetcher using the supplied client.
            .add(NetworkFetcher.Factory(networkClient = client), Uri::class)
            // SVG decoding via the shared TextSvgDecoder.
            .add(TextSvgDecoder.Factory())
    // Non-Android targets have no Context, so the shared PlatformContext.INSTANCE is used.
    return ImageLoader.Builder(PlatformContext.INSTANCE)
        .components(components.build())
        .memoryCache {
            // The limit is 15% of the JVM's maximum heap, not a fixed byte count.
            MemoryCache.Builder().maxSizePercent(PlatformContext.INSTANCE, MEMORY_PERCENT).build()
        }
        .apply {
            // Without a directory there is no disk cache (not Coil's shared one either), so artwork
            // is fetched again after each restart.
            if (diskDir != null) diskCache { DiskCache.Builder().directory(diskDir.toFile().toOkioPath()).maxSizeBytes(DISK_BYTES).build() } else diskCache { null }
        }
        .build()
}
