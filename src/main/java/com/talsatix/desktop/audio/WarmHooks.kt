package com.talsatix.desktop.audio

import com.talsatix.shared.player.StreamErrorFacts

/**
 * Late-bound engine hooks with a held-error latch: a failure that arrives while no failure
 * handler is bound is held, and [bind] returns it.
 */
class WarmHooks {
    @Volatile
    var onTitle: ((String) -> Unit)? = null

    @Volatile
    var onHlsTitle: ((String?, String?, String?) -> Unit)? = null

    @Volatile
    var onFailure: ((StreamErrorFacts) -> Unit)? = null

    @Volatile
    var lastTitle: String? = null
        private set
    private var held: StreamErrorFacts? = null
    val failed: Boolean get() = synchronized(this) { held != null }

    /**
     * lastTitle is recorded even while no onTitle handler is bound.
     */
    val title: (String) -> Unit = { raw ->
        lastTitle = raw
        onTitle?.invoke(raw)
    }

    val hlsTitle: (String?, String?, String?) -> Unit = { first, second, fallback ->
        onHlsTitle?.invoke(first, second, fallback)
    }

    val failure: (StreamErrorFacts) -> Unit = { f ->
        var sink: ((StreamErrorFacts) -> Unit)? = null
        synchronized(this) { if (onFailure.also { sink = it } == null && held == null) held = f } // latch only while unbound
        sink?.invoke(f)
    }

    /** (Re-)bind the handlers; returns the failure held while unbound (null = none). */
    fun bind(
        title: (String) -> Unit,
        hlsTitle: (String?, String?, String?) -> Unit,
        failure: (StreamErrorFacts) -> Unit,
    ): StreamErrorFacts? = synchronized(this) {
        onTitle = title
        onHlsTitle = hlsTitle
        onFailure = failure
        // held is not cleared, so failed stays true and every later bind returns the same failure.
        held
    }
}
