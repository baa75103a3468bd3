package com.talsatix.shared.player

import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.net.URLEncoder

/**
 * The request for a fresh media address of an episode (`GET /v1/media/refresh?episode=<id>`);
 * null for live items and local recordings, whose address does not go stale.
 */
fun refreshRequest(item: PlayableItem): SyncRequest? {
    if (item.kind.isLive() || isRecording(item)) return null
    val id = item.ref?.takeIf { it.kind == RecordKind.EPISODE }?.id ?: item.id
    return SyncRequest("GET", "/v1/media/refresh?episode=" + URLEncoder.encode(id, Charsets.UTF_8))
}

/**
 * Reads the answer to [refreshRequest]: `{"url": "...", "expiresAtMs": n}` gives [item] with the
 * new address (FRESH, or SAME when it did not change); 404 and 410 say the media is GONE; an
 * address that does not pass [parseSafeMediaUrl], or has expired by [nowMs], and any other answer
 * are FAILED.
 */
fun parseRefresh(item: PlayableItem, answer: SyncAnswer, nowMs: Long): Pair<RefreshResult, PlayableItem?> {
    if (answer !is SyncAnswer.Http) return RefreshResult.FAILED to null
    if (answer.status == 404 || answer.status == 410) return RefreshResult.GONE to null
    if (answer.status != 200) return RefreshResult.FAILED to null
    val o = runCatching { Json.parseToJsonElement(answer.body).jsonObject }.getOrNull() ?: return RefreshResult.FAILED to null
    val expires = o["expiresAtMs"]?.jsonPrimitive?.longOrNull
    if (expires != null && expires <= nowMs) return RefreshResult.FAILED to null
    val url = o["url"]?.jsonPrimitive?.takeIf { it.isString }?.content
    val safe = (parseSafeMediaUrl(url) as? SafeMediaUrlResult.Ok)?.url ?: return RefreshResult.FAILED to null
    return if (safe == item.source) RefreshResult.SAME to item else RefreshResult.FRESH to item.copy(source = safe)
}
