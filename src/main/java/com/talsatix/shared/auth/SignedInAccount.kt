package com.talsatix.shared.auth

import com.talsatix.shared.store.AccountId

/** The signed-in account as the token store keeps it. */
data class SignedInAccount(val account: AccountId, val displayName: String?, val username: String?, val image: String? = null)
