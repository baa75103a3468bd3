/*
 * Command-line entry point that turns arguments into a map and checks the URL with
 * parseSafeMediaUrl. It builds a PlayableItem, which is a podcast episode with --file and a radio
 * station otherwise, passes it and the timing options to Harness, and exits with the code run()
 * returns. A missing or refused URL exits with code 2.
 */
package com.talsatix.desktop.audio.harness

import com.talsatix.shared.player.PlayRef
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.SafeMediaUrlResult
import com.talsatix.shared.player.parseSafeMediaUrl
import com.talsatix.shared.player.playableId
import com.talsatix.shared.store.RecordKind
import kotlin.system.exitProcess

/**
 * CLI del arnés de audio. Corre `Harness` contra una URL.
 *
 * Uso:
 *   --url <u> [--live|--file] [--station n] [--duration s] [--seek-test]
 *   [--first-sound-only] [--drop-at s,s] [--out java|null] [--tag t]
 *
 * `--out null` = sumidero nulo: se descarta el audio.
 */
fun main(argv: Array<String>) {
    // A repeated flag keeps its last value, since each occurrence overwrites the map entry.
    val a = parse(argv.toList())
    val url = a["url"] ?: run {
        System.err.println(
            "usage: --url <u> [--live|--file] [--station n] [--duration s] " +
                "[--seek-test] [--first-sound-only] [--drop-at s,s] [--out java|null] [--tag t]",
        )
        exitProcess(2)
    }
    val safe = parseSafeMediaUrl(url)
    if (safe !is SafeMediaUrlResult.Ok) {
        System.err.println("url refused")
        exitProcess(2)
    }

    // Only the exact string "true" selects episode mode, so "--file x" stores "x" and falls
    // through to radio.
    val item = if (a["file"] == "true") {
        PlayableItem(
            id = playableId(PlayableKind.PODCAST_EPISODE, "harness"),
            kind = PlayableKind.PODCAST_EPISODE,
            title = a["station"] ?: "harness",
            null,
            source = safe.url,
            ref = PlayRef(RecordKind.EPISODE, "harness", "harness-show"),
        )
    } else {
        PlayableItem(
            id = playableId(PlayableKind.RADIO, "harness"),
            kind = PlayableKind.RADIO,
            title = a["station"] ?: safe.url.host,
            null,
            source = safe.url,
        )
    }

    val h = Harness(
        item = item,
        tag = a["tag"] ?: "harness",
        durationS = (a["duration"] ?: "20").toDouble(),
        seekTest = a["seek-test"] == "true",
        firstSoundOnly = a["first-sound-only"] == "true",
        dropAt = a["drop-at"]?.split(',')?.map { it.trim().toDouble() }.orEmpty(),
        deviceless = a["out"] == "null",
    )
    exitProcess(h.run())
}

/** `--k valor` o la bandera sola (`--live`). */
private fun parse(args: List<String>): Map<String, String> {
    val m = mutableMapOf<String, String>()
    var i = 0
    while (i < args.size) {
        val k = args[i]
        if (k.startsWith("--")) {
            // A following token that starts with "--" counts as the next flag, so "--tag --out"
            // stores tag = "true". "-5" is still taken as a value.
            if (i + 1 < args.size && !args[i + 1].startsWith("--")) {
                m[k.removePrefix("--")] = args[i + 1]; i += 2
            } else {
                m[k.removePrefix("--")] = "true"; i++
            }
        } else i++
    }
    return m
}
