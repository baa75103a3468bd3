package com.talsatix.desktop.seal

/** A DPAPI failure carrying its error code, checked against [DpapiCodes.KEY_GONE]. */
class DpapiError(val code: Int) : Exception("dpapi error")
