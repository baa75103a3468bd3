package com.talsatix.shared.nav

/** The shell's tabs. */
enum class Tab { WAVES, SEARCH, RADIO, PODCASTS, LIBRARY, YOU }

/** The tabs the desktop offers, in bar order; the shell keeps those it hosts. */
val desktopTabs: List<Tab> = Tab.entries
