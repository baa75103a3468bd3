package com.talsatix.shared.store

import java.sql.SQLException

/** Tells whether a failed write failed because the disk is full. */
fun interface DiskFullProbe {
    fun isDiskFull(e: Throwable): Boolean
}

/** SQLITE_FULL, compared against the low byte of a JDBC error code. */
private const val SQLITE_FULL = 13

/** A [DiskFullProbe] for the JDBC SQLite driver: any SQLException in the cause chain with SQLITE_FULL. */
val jdbcDiskFullProbe: DiskFullProbe = DiskFullProbe { e ->
    generateSequence(e) { it.cause }.any { it is SQLException && (it.errorCode and 0xFF) == SQLITE_FULL }
}
