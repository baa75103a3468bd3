package com.talsatix.shared.store

/** Told after the local store committed a change. */
fun interface StoreListener {
    fun changed()
}
