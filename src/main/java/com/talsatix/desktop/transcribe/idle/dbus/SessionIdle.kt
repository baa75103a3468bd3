package com.talsatix.desktop.transcribe.idle.dbus

/**
 * The bus name and object path are used as a pair, one pair per idle source.
 */
private const val MUTTER_NAME = "org.gnome.Mutter.IdleMonitor"
private const val MUTTER_PATH = "/org/gnome/Mutter/IdleMonitor/Core"

private const val SAVER_NAME = "org.freedesktop.ScreenSaver"
private const val SAVER_PATH = "/org/freedesktop/ScreenSaver"
