package com.talsatix.desktop.auth

/**
 * What the bytes on a loopback connection reduce to before anyone decides what to do with them.
 */
sealed interface LoopbackVerdict {
    class Accept(val code: String, val state: String) : LoopbackVerdict
    class Cancel(val state: String) : LoopbackVerdict
    /**
     * The reason is one short word; it is logged and never sent back.
     */
    class Refuse(val reason: String) : LoopbackVerdict
}
