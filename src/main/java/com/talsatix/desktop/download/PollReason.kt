package com.talsatix.desktop.download

/**
Why a poll fired.
 */
enum class PollReason { START, TIMER, ACCOUNT, FOLLOW, SWITCH, LATEST }
