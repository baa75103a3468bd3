package com.talsatix.desktop.location.corelocation

import com.sun.jna.Callback

/**
 * Callback disparado quando o status final chega (fim do
 * `oc_loc_request`). Um parâmetro `Int`, retorno vazio.
 */
fun interface StatusCb : Callback {
    /**
     * Must match the C pointer signature: one int, no return.
     */
    fun invoke(status: Int)
}
