package com.talsatix.desktop.location

/** The OS layer's own access vocabulary. */
enum class OsAccess(val word: String) {
    /**
     * Only GRANTED counts as permission. BLOCKED is reported to request callers separately from a
     * plain denial.
     */
    GRANTED("granted"),
    DENIED("denied"),
    BLOCKED("blocked"),
    /** No backend exists at all (no locator on this OS/desktop). */
    UNAVAILABLE("unavailable"),
    /** Not known; never overwrites a known access. */
    UNKNOWN("unknown");
}
