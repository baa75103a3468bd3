package com.talsatix.shared.sync

/** Whether the server answers. */
enum class Reachability { ONLINE, DOWN }
