package com.talsatix.ui.strings

/** Keys of the plural texts: `<name>.<category>` in the catalogues, categories as in CLDR. */
@Suppress("EnumEntryName")
enum class OcPlural {
    desktop_local_feeds,
    desktop_notify_new_episodes,
    desktop_opml_done,
    desktop_opml_import_done,
    desktop_record_os_missed_title,
    desktop_record_ready_deletes_in,
    desktop_record_ready_gaps,
    surf_picks_left,
}
