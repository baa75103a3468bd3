package com.talsatix.desktop.download

/** The usual time between checks. */
const val POLL_EVERY_MS = 30L * 60 * 1_000

/** The first retry after a failed check. */
const val POLL_RETRY_FIRST_MS = 60L * 1_000

/** The most notices per show. */
const val NOTICE_MAX_PER_SHOW = 10

/**
 * The next wait after [failures] failed checks in a row: the first retry
 * comes quickly, then backs off to at most [POLL_EVERY_MS].
 */
fun pollDelayMs(failures: Int): Long =
    if (failures <= 0) POLL_EVERY_MS
    else minOf(POLL_EVERY_MS, POLL_RETRY_FIRST_MS shl (failures - 1).coerceAtMost(10))

/** The settings key that remembers what a show's checks have already seen. */
fun noticeSeenKey(podcastId: String): String = "notify.seen.$podcastId"
