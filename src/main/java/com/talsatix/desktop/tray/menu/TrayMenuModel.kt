package com.talsatix.desktop.tray.menu

import com.talsatix.desktop.tray.TrayEntry
import com.talsatix.ui.strings.OcStr

/**
 * The flat entry list → [TrayMenu].
 *
 * Entries with ids 1, 2, 4, 5 and 6 fill the now-playing and transport slots; dividers become rules,
 * entries with children become sections and the rest become plain actions.
 */
fun trayMenuOf(entries: List<TrayEntry>, text: (OcStr, List<Any?>) -> String): TrayMenu {
  // Literal text wins over a string key; with neither the label is empty.
  fun label(e: TrayEntry) = e.text ?: e.label?.let { text(it, e.args) }.orEmpty()
  fun action(e: TrayEntry) = MenuRow.Action(e.id, label(e), e.enabled, e.command, e.pick)

  var title: String? = null
  var artist: String? = null
  var play: TrayEntry? = null
  var prev: TrayEntry? = null
  var next: TrayEntry? = null
  val rows = mutableListOf<MenuRow>()

  for (e in entries) {
    when {
      // The divider test keeps a slot id from taking a divider, which then falls through to a
      // rule.
      e.id == 1 && !e.divider -> title = label(e)
      e.id == 2 && !e.divider -> artist = label(e)
      e.id == 4 && !e.divider -> play = e
      e.id == 5 && !e.divider -> prev = e
      e.id == 6 && !e.divider -> next = e
      e.divider -> rows += MenuRow.Rule // one separator per run; collapsed below
      e.children.isNotEmpty() -> rows += MenuRow.Section(e.id, label(e), e.children.map { action(it) })
      else -> rows += action(e)
    }
  }

  // Drop separators that don't sit between two things.
  val clean = buildList<MenuRow> {
    // Skips a rule at the start or right after another rule, so a run of dividers leaves one.
    for (r in rows) if (!(r is MenuRow.Rule && (isEmpty() || last() is MenuRow.Rule))) add(r)
    // Trailing rules go here; leading ones were already skipped above.
    while (lastOrNull() is MenuRow.Rule) removeAt(lastIndex)
  }

  return TrayMenu(
    now = title?.let { MenuNow(it, artist?.takeIf { a -> a.isNotBlank() }) },
    transport = play?.let { MenuTransport(it.label == OcStr.player_pause, prev?.enabled == true, next?.enabled == true) },
    rows = clean,
  )
}

const val MENU_WIDTH_DP = 300
const val MENU_PAD_DP = 6
const val NOW_TWO_LINE_DP = 52
const val NOW_ONE_LINE_DP = 36
const val TRANSPORT_DP = 48
const val RULE_DP = 9
const val ROW_DP = 36
const val CHILD_DP = 32

/** The menu's natural height in dp; [expanded] is the id of the open section, if any. */
fun menuHeightDp(m: TrayMenu, expanded: Int?): Int {
  // Example: artist line, transport and two actions give 12 + 52 + 48 + 9 + 72 = 193.
  var h = MENU_PAD_DP * 2
  m.now?.let { h += if (it.artist != null) NOW_TWO_LINE_DP else NOW_ONE_LINE_DP }
  m.transport?.let { h += TRANSPORT_DP }
  // One rule separates the cards from the list, only when both are present.
  if ((m.now != null || m.transport != null) && m.rows.isNotEmpty()) h += RULE_DP
  for (r in m.rows) h += when (r) {
    MenuRow.Rule -> RULE_DP
    is MenuRow.Action -> ROW_DP
    is MenuRow.Section -> ROW_DP + if (r.id == expanded) r.children.size * CHILD_DP else 0
  }
  return h
}
