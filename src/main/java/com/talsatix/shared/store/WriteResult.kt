package com.talsatix.shared.store

/** The outcome of a local write; its name is logged. */
enum class WriteResult { COMMITTED, DISK_FULL, FAILED }
