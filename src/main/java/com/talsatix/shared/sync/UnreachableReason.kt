package com.talsatix.shared.sync

/** Why a request got no answer. */
enum class UnreachableReason { CONNECTION }
