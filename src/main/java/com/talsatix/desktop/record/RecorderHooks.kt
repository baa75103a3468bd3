package com.talsatix.desktop.record

import com.talsatix.shared.player.StreamErrorFacts

/**
 * Callbacks a recorder uses:
 *  - [onIcyTitle] receives ICY stream titles.
 *  - [onHlsTitle] receives title data taken from HLS playlists.
 *  - [onFailure] receives stream error facts.
 *  - [responseCheck] and [playlistCheck] are checks run while fetching.
 *  - [threadName] names the reader thread.
 */
class RecorderHooks(
    val onIcyTitle: (String) -> Unit,
    val onHlsTitle: (String?, String?, String?) -> Unit,
    val onFailure: (StreamErrorFacts) -> Unit,
    val responseCheck: (String?) -> Unit,
    val playlistCheck: (String) -> Unit,
    val threadName: String,
)
