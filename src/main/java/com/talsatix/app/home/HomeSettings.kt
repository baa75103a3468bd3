package com.talsatix.app.home

import com.talsatix.shared.store.StoredPosition
import com.talsatix.ui.platform.DeviceSettings

/** The device settings Home reads, plus the stored listening positions of books. */
interface HomeSettings : DeviceSettings {
    fun bookPosition(bookId: String): StoredPosition?
}
