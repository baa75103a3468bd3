/*
 * Maps a strip to the header account it shows by grouping strip kinds into signed in, signed out,
 * busy or none.
 */
@file:JvmName("HeaderAccountKt")

package com.talsatix.desktop.session

import com.talsatix.ui.strings.OcStr

fun headerOf(strip: Strip): HeaderAccount =
  when (strip.kind) {

    StripKind.SIGNED_IN -> {

      // The name is the argument of the text keyed sign_in_signed_in_as, or empty if that text is
      // absent, which gives the initial "?". untilQuit is true if any text has the until-quit key.
      val name = strip.texts.firstOrNull { it.key == OcStr.sign_in_signed_in_as }?.arg.orEmpty()

      HeaderAccount.SignedIn(
        name = name,
        initial = initialOf(name),
        untilQuit = strip.texts.any { it.key == OcStr.desktop_sign_in_until_quit },
      )
    }

    // Expired and revoked strips both display as signed out.
    StripKind.SIGNED_OUT,
    StripKind.EXPIRED,
    StripKind.REVOKED -> HeaderAccount.SignedOut

    StripKind.HIDDEN, StripKind.UNAVAILABLE -> HeaderAccount.None

    StripKind.WAITING,
    StripKind.BROWSER_FAILED,
    StripKind.INTERRUPTED,
    StripKind.FAILED,
    StripKind.OTHER_ACCOUNT,
    StripKind.UNSENT,
    StripKind.REVOKE_PENDING -> HeaderAccount.Busy
  }

// First code point of the trimmed name, upper-cased; "?" when blank.
fun initialOf(name: String): String =
  name.trim().takeUnless { it.isEmpty() }?.let { String(Character.toChars(it.codePointAt(0))).uppercase() } ?: "?"
