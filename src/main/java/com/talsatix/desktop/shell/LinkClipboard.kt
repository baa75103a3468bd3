package com.talsatix.desktop.shell

/**
 * Writes links to the system clipboard for the "Copy link" action.
 */
interface LinkClipboard {
    /**
     * Takes the finished link text; nothing here formats or checks it.
     */
    fun copy(text: String)
}
