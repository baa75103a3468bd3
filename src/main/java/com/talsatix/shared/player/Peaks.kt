package com.talsatix.shared.player

import com.talsatix.shared.sync.SyncRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.floatOrNull
import java.net.URLEncoder
import kotlin.math.sqrt

/**
 * Folds per-bucket sums of squares and sample counts into [bins] RMS values, scaled so the loudest
 * bin is 1. Each bin takes an equal share of the buckets (at least one).
 */
fun foldBins(sumSquares: DoubleArray, counts: LongArray, bins: Int): FloatArray {
    val out = FloatArray(bins)
    val n = minOf(sumSquares.size, counts.size)
    if (n == 0 || bins <= 0) return out
    for (i in 0 until bins) {
        val from = (i.toLong() * n / bins).toInt()
        val to = maxOf(from + 1, ((i + 1).toLong() * n / bins).toInt())
        var sq = 0.0
        var c = 0L
        for (k in from until minOf(to, n)) { sq += sumSquares[k]; c += counts[k] }
        out[i] = if (c > 0) sqrt(sq / c).toFloat() else 0f
    }
    val max = out.maxOrNull() ?: 0f
    if (max > 0f) for (i in out.indices) out[i] /= max
    return out
}

/** Peaks from a server body: a JSON array of numbers in 0..1. Null when it is anything else. */
fun parsePeaks(body: String): FloatArray? {
    val arr = runCatching { Json.parseToJsonElement(body) }.getOrNull() as? JsonArray ?: return null
    if (arr.isEmpty()) return null
    val out = FloatArray(arr.size)
    for ((i, e) in arr.withIndex()) {
        val v = (e as? JsonPrimitive)?.takeIf { !it.isString }?.floatOrNull ?: return null
        if (!v.isFinite()) return null
        out[i] = v.coerceIn(0f, 1f)
    }
    return out
}

/** The peaks request for a podcast episode; other items have no server peaks. */
fun peaksRequest(itemId: String): SyncRequest? {
    val prefix = PlayableKind.PODCAST_EPISODE.name.lowercase() + ":"
    if (!itemId.startsWith(prefix) || itemId.length == prefix.length) return null
    return SyncRequest("GET", "/v1/peaks?item=" + URLEncoder.encode(itemId, Charsets.UTF_8))
}
