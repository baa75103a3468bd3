package com.talsatix.ui.icons

/** The UI's icons; each is drawn from `/drawable/oc_ic_<name>.xml`. */
@Suppress("EnumEntryName")
enum class OcIcon {
    alert,
    back,
    check_filled,
    chevron_down,
    download,
    more,
    pause,
    play,
    row_more,
    skip_back,
    skip_forward,
    stop,
    trash,
    user,
    window_close,
    window_compact,
    window_minimise,
    window_wide,
}
