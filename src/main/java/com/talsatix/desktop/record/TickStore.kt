package com.talsatix.desktop.record

/** Read/write access to a stored tick value, passed in as closures. */
public class TickStore(public val read: () -> Long?, public val write: (Long) -> Unit)
