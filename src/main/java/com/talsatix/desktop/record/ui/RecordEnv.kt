package com.talsatix.desktop.record.ui

import java.time.ZoneId
import java.util.Locale

/** What "now" and "here" are for the wizard: its zone, locale and clock. */
class RecordEnv(
    val zone: () -> ZoneId = { ZoneId.systemDefault() },
    val locale: () -> Locale = { Locale.getDefault() },
    val now: () -> Long = System::currentTimeMillis,
)
