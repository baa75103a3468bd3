package com.talsatix.desktop.audio.ffmpeg

import com.talsatix.desktop.platform.AppDirs
import com.talsatix.desktop.platform.OcLog
import java.nio.file.Files
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.ffmpeg.global.avfilter
import org.bytedeco.ffmpeg.global.avformat
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.ffmpeg.global.swresample
import org.bytedeco.javacpp.Loader

/**
 * Loads the FFmpeg natives through JavaCPP once per process, caching them under the app's cache
 * directory. A load failure is remembered and rethrown on every later call; a failure to load
 * libavfilter only disables the optional filters.
 */
object Natives {
    @Volatile private var version: String? = null
    /** Whether libavfilter loaded; the filter flags below are only probed when it did. */
    @Volatile var filtersLoaded: Boolean = false
        private set
    @Volatile var boostFilters: Boolean = false
    @Volatile var evenFilters: Boolean = false
        private set
    @Volatile var clearFilters: Boolean = false
        private set
    @Volatile private var failure: Throwable? = null

    @Synchronized
    fun load(dirs: AppDirs): String {
        // A past success returns the cached version and a past failure rethrows the same
        // throwable, so loading is tried only once.
        version?.let { return it }
        failure?.let { throw it }
        try {
            val cache = dirs.cache.resolve("javacpp").also { Files.createDirectories(it) }
            // The cache directory must be set before the first Loader.load, which extracts the
            // libraries there.
            System.setProperty("org.bytedeco.javacpp.cachedir", cache.toString())
            // Libraries load in dependency order, with avutil first and avformat last.
            Loader.load(avutil::class.java)
            Loader.load(swresample::class.java)
            Loader.load(avcodec::class.java)
            Loader.load(avformat::class.java)
            // Native logging stays quiet unless OC_FFMPEG_LOG is set to a non-blank value.
            avutil.av_log_set_level(
                if (java.lang.System.getenv("OC_FFMPEG_LOG").isNullOrBlank())
                    avutil.AV_LOG_QUIET else avutil.AV_LOG_INFO
            )
            // A libavfilter failure is caught on its own: all filter flags stay false and the load
            // still succeeds.
            try {
                Loader.load(avfilter::class.java)
                filtersLoaded = true
                // Boost needs both acompressor and alimiter to be present.
                boostFilters = avfilter.avfilter_get_by_name("acompressor") != null &&
                    avfilter.avfilter_get_by_name("alimiter") != null
                evenFilters = avfilter.avfilter_get_by_name("speechnorm") != null
                clearFilters = listOf("highpass", "equalizer", "alimiter")
                    .all { avfilter.avfilter_get_by_name(it) != null }
            } catch (t: Throwable) {
                OcLog.line("audio", "filters failed: ${t.javaClass.simpleName}")
            }
            val v = avutil.av_version_info().getString()
            // The version is set last, so isLoaded is true only after every step has succeeded.
            version = v
            return v
        } catch (t: Throwable) {
            // Remembers every failure, including creating the cache directory, so each later call
            // rethrows it.
            failure = t
            throw t
        }
    }

    val isLoaded: Boolean get() = version != null

    /** Native-handle callers fail typed here, not in a native null dereference. */
    fun requireLoaded() {
        check(isLoaded) { "Natives.load was not called" }
    }
}
