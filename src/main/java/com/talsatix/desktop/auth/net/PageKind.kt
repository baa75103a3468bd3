package com.talsatix.desktop.auth.net

/** The way the browser is told what happened here. */
enum class PageKind { DONE, FAILED, CANCELLED }
