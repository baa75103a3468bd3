package com.talsatix.desktop.transcribe

/** What the settings panel shows of the model installation. */
sealed interface ModelUi {
    data object Absent : ModelUi
    /**
     * percent is shown as given. No range is enforced here.
     */
    data class Downloading(val percent: Int) : ModelUi
    data object Ready : ModelUi
    data object Failed : ModelUi
}
