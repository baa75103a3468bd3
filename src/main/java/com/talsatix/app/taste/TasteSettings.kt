package com.talsatix.app.taste

/** Where the listener's tastes and Surf's memory are kept; [put] says whether the write held. */
interface TasteSettings {
    fun get(key: String): String?
    fun put(key: String, value: String): Boolean
}
