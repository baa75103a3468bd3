package com.talsatix.shared.sync

/** The parts of the listening state that a sync brought from the server. */
enum class ListeningPart { LIBRARY, POSITIONS, HISTORY }

/**
 * Lets the app catch up with listening state that arrived by sync: library rows reload the saved
 * lists, positions resume the current item where the other device left it, and plays adopt the
 * stored last playback.
 */
class ListeningApply(
    private val reload: () -> Unit,
    private val resume: () -> Unit,
    private val adoptStored: () -> Unit,
) {
    fun apply(account: com.talsatix.shared.store.AccountId, parts: Set<ListeningPart>) {
        if (ListeningPart.LIBRARY in parts) reload()
        if (ListeningPart.POSITIONS in parts) resume()
        if (ListeningPart.HISTORY in parts) adoptStored()
    }
}
