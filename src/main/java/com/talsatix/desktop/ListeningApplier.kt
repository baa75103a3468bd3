/*
 * Wraps ListeningApply as a two-argument function, passing the account and the set of listening
 * parts unchanged to apply.
 */
package com.talsatix.desktop

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.ListeningApply
import com.talsatix.shared.sync.ListeningPart

class ListeningApplier(private val listening: ListeningApply) : (AccountId, Set<ListeningPart>) -> Unit {
    override fun invoke(accountId: AccountId, parts: Set<ListeningPart>) {
        listening.apply(accountId, parts)
    }
}
