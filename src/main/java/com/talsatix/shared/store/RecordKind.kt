package com.talsatix.shared.store

/** What a library record stands for; the name goes into keys. */
enum class RecordKind { SHOW, EPISODE, STATION }
