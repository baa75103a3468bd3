package com.talsatix.desktop.record.ui

/**
 * The "start at login" switch, passed in as read/write closures so this stays platform-free
 * and testable.
 */
public class AutostartSwitch(public val enabled: () -> Boolean, public val set: (Boolean) -> Unit)
