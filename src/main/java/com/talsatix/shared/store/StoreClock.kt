package com.talsatix.shared.store

/** The clock the stores read wall time from. */
interface StoreClock {
    fun wallMs(): Long
}
