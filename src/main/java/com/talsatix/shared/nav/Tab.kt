package com.talsatix.shared.nav

/** The shell's tabs. */
enum class Tab { WAVES, SEARCH, RADIO, PODCASTS, LIBRARY, YOU }
