/*
 * The header's account states are signed in with name details, signed out, busy, or none.
 */
package com.talsatix.desktop.session

sealed interface HeaderAccount {

  data class SignedIn(val name: String, val initial: String, val untilQuit: Boolean) : HeaderAccount

  data object SignedOut : HeaderAccount

  data object Busy : HeaderAccount

  data object None : HeaderAccount
}
