package com.talsatix.shared.player

/** How the player reads a stream failure from what the engine knew about it. */
fun classifyStreamError(facts: StreamErrorFacts): StreamFailure = when {
    facts.mediaResolutionFailed || facts.decoderFailed -> StreamFailure.UNSUPPORTED
    facts.httpStatus != null -> StreamFailure.HTTP
    else -> StreamFailure.NETWORK
}
