package com.talsatix.desktop.record

/** Looks up the current station record for a slug, or null. */
fun interface StationReader {
    /**
     * Null means no record for the slug; implementable as a lambda.
     */
    fun read(slug: String): StationNow?
}
