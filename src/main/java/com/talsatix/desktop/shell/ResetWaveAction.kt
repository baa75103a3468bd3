package com.talsatix.desktop.shell

import com.talsatix.app.home.CatalogController

/** Forwards "start over" to the catalog controller's wave reset. */
internal class ResetWaveAction(private val catalog: CatalogController) : () -> Unit {
    /**
     * Calls resetWave on every invoke; repeated calls are not merged here.
     */
    override fun invoke() {
        catalog.resetWave()
    }
}
