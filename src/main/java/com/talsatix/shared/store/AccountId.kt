package com.talsatix.shared.store

/** The key of one user library. [DEVICE] is the signed-out library kept on this computer. */
data class AccountId(val value: String) {
    companion object {
        val DEVICE = AccountId("device")
    }
}
