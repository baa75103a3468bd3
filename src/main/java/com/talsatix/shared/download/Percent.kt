package com.talsatix.shared.download

/** Whole percent of [done] out of [total], 0..100; null while the total is unknown. */
fun percentOf(done: Long, total: Long?): Int? =
    if (total == null || total <= 0L) null else (done.coerceIn(0L, total) * 100 / total).toInt()
