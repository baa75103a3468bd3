package com.talsatix.desktop.record

/**
 * Why a stream was refused recording; [kind] is its stored string form.
 */
enum class RecordRefusal(val kind: String) {
    /** Any other key method, or an encrypted media playlist. */
    ENCRYPTED("key"),
    /**
     * Any key METHOD starting with `SAMPLE-AES`, in any case. The entry order here is the
     * precedence `recordable` applies.
     */
    SAMPLE_AES("sample-aes"),
    /** A `#EXT-X-SESSION-KEY` in the playlist text, or a master playlist the
     *  shared parser reports as carrying a session key. */
    SESSION_KEY("session-key"),
    /** A `METHOD=NONE` key declaring a `KEYFORMAT` other than `identity`. */
    KEY_FORMAT("keyformat"),
    /**
     * Never ranked against key refusals; it returns before the key scan.
     */
    DASH("dash"),
}
