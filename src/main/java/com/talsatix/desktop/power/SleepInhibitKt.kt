package com.talsatix.desktop.power

import com.talsatix.desktop.power.logind.LogindInhibit

/** Pick the inhibit for the platform; [log] is the debug-log sink. Linux gets logind, others none. */
fun sleepInhibitFor(os: String, log: (String) -> Unit): SleepInhibit =
    if (os.lowercase().startsWith("linux")) LogindInhibit(log = log) else NoSleepInhibit
