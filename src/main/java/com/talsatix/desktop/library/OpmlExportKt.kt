/*
 * Title written into exported OPML and the save dialog's suggested filename.
 */
package com.talsatix.desktop.library

internal const val OPML_TITLE = "TalsaTix subscriptions"

internal const val OPML_DEFAULT_NAME = "talsatix-subscriptions.opml"
