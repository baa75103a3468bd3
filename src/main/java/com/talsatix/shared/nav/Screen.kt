package com.talsatix.shared.nav

/** A place the shell can show. */
sealed interface Screen
