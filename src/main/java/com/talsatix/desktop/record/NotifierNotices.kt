/*
 * Turns recording events into desktop notifications. Each callback picks catalog strings for its
 * event and hands a title and body to post. post fetches the notifier from its supplier on each
 * call and adds the open-action label. The zone is read afresh for each started notice, while the
 * locale is fixed when the object is built.
 */
package com.talsatix.desktop.record

import com.talsatix.desktop.notify.Note
import com.talsatix.desktop.notify.Notifier
import com.talsatix.ui.strings.DesktopOcStrings
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

// Posts recording notices through the desktop notifier. Texts come from the
// [DesktopOcStrings] catalog; times are rendered with the system
// DateTimeFormatter in [locale] and [zone]. Every notice offers an "open"
// action that runs [open].
internal class NotifierNotices(
    private val notifier: () -> Notifier,
    private val strings: DesktopOcStrings,
    private val open: () -> Unit,
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    private val locale: Locale = Locale.getDefault(),
) : RecordingNotices {

    // The notifier is looked up per notice, so whatever the supplier returns at that moment
    // receives it.
    private fun post(title: String, body: String) =
        notifier().show(Note(title, body, strings.text(OcStr.desktop_record_os_open)), open)

    override fun started(row: RecordingRow) {
        val tz = zone()
        // The end time is shown as a short localized clock time in the current zone, so the same
        // occurrenceEnd can read differently after a zone change.
        val until = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
            .withLocale(locale).format(Instant.ofEpochMilli(row.occurrenceEnd).atZone(tz))
        post(strings.text(OcStr.desktop_record_os_start_title, row.name),
            strings.text(OcStr.desktop_record_os_start_body, row.stationName, until))
    }

    override fun ready(row: RecordingRow) {
        post(strings.text(OcStr.desktop_record_os_ready_title, row.name),
            strings.text(OcStr.desktop_record_os_ready_body, duration(row.durationMs), row.stationName))
    }

    override fun failed(row: RecordingRow) {
        // Four listed reasons map to three texts, and any other reason falls back to the network
        // text.
        val reason = when (row.reason) {
            RecReason.DISK_FULL -> OcStr.desktop_record_os_reason_disk_full
            RecReason.CAP_REACHED -> OcStr.desktop_record_os_reason_cap_reached
            // DRM-protected streams are reported as unsupported.
            RecReason.UNSUPPORTED, RecReason.DRM_PROTECTED -> OcStr.desktop_record_os_reason_unsupported
            else -> OcStr.desktop_record_os_reason_network
        }
        post(strings.text(OcStr.desktop_record_os_failed_title, row.name),
            strings.text(reason))
    }

    // count is passed twice, once to choose the plural form and once as the format argument.
    override fun missed(count: Int, asleep: Boolean) = post(
        strings.pluralText(OcPlural.desktop_record_os_missed_title, count, count),
        strings.text(if (asleep) OcStr.desktop_record_os_missed_body_asleep else OcStr.desktop_record_os_missed_body),
    )

    private fun duration(ms: Long): String {
        // Whole minutes only, truncated, and a negative duration is clamped to zero.
        val min = (ms / 60_000).coerceAtLeast(0L)
        // Under an hour, the minutes-only text is used. For example, 5,400,000 ms is 90 minutes,
        // which gives 1 hour and 30 minutes in the hour-minute text.
        return if (min / 60 == 0L) strings.text(OcStr.desktop_record_os_duration_m, min % 60)
        else strings.text(OcStr.desktop_record_os_duration_hm, min / 60, min % 60)
    }
}
