/*
 * Keyboard navigation for the tray menu, as a pure function of the menu, the current NavState and
 * one key. navigate first builds the ordered focus stops from the menu and the expanded section,
 * then finds the current focus among them. It either moves focus, changes the expansion or
 * transport slot, or returns an effect (Close, Press, Run) for the caller to carry out. The
 * transport bar keeps its own slot cursor inside NavState, separate from row focus.
 */
package com.talsatix.desktop.tray.menu

import com.talsatix.desktop.tray.TrayCommand

/** Focus stops in order: the transport bar, the enabled rows, and an expanded section's
 *  enabled children right after that section.
 */
private fun stops(m: TrayMenu, expanded: Int?): List<MenuFocus> = buildList {
    if (m.transport != null) add(MenuFocus.Transport)
    for (r in m.rows) when (r) {
        is MenuRow.Action -> if (r.enabled) add(MenuFocus.Row(r.id))
        is MenuRow.Section -> {
            // Sections are always a stop; their children join only while that section is the
            // expanded one.
            add(MenuFocus.Row(r.id))
            if (expanded == r.id) r.children.filter(MenuRow.Action::enabled).forEach { add(MenuFocus.Row(it.id)) }
        }
        MenuRow.Rule -> Unit
    }
}

/**
 * Searches only one level deep, so a top-level action has no section and yields null.
 */
private fun sectionOf(m: TrayMenu, childId: Int): MenuRow.Section? =
    m.rows.firstOrNull { it is MenuRow.Section && it.children.any { c -> c.id == childId } } as? MenuRow.Section

private fun sectionById(m: TrayMenu, id: Int): MenuRow.Section? =
    m.rows.firstOrNull { it is MenuRow.Section && it.id == id } as? MenuRow.Section

/**
 * Matches top-level actions and section children, so ENTER works on rows at either level.
 */
private fun actionById(m: TrayMenu, id: Int): MenuRow.Action? =
    m.rows.firstNotNullOfOrNull { r ->
        when (r) {
            is MenuRow.Action -> r.takeIf { it.id == id }
            is MenuRow.Section -> r.children.firstOrNull { it.id == id }
            MenuRow.Rule -> null
        }
    }

/**
 * Slot 1 (play/pause) is always present; for example, canPrevious false and canNext true gives [1,
 * 2].
 */
private fun slots(t: MenuTransport): List<Int> = buildList {
    if (t.canPrevious) add(0)
    add(1)
    if (t.canNext) add(2)
}

/** Applies one key to the navigation state; the returned effect, if any, is for the caller
 *  to carry out.
 */
fun navigate(m: TrayMenu, s: NavState, k: NavKey): Pair<NavState, NavEffect?> {
    val list = stops(m, s.expanded)
    fun go(i: Int) = s.copy(focus = list[i]) to null
    // Null when nothing is focused or the focused row is no longer a stop, such as a child of a
    // collapsed section.
    val at = s.focus?.let(list::indexOf)?.takeIf { it >= 0 }
    return when (k) {
        // Wraps around: with 4 stops and at = 3, DOWN goes to 0.
        NavKey.DOWN -> if (list.isEmpty()) s to null else go(if (at == null) 0 else (at + 1) % list.size)
        // Adding list.size keeps the value non-negative: at = 0 with 4 stops gives (0 + 3) % 4 =
        // 3.
        NavKey.UP -> if (list.isEmpty()) s to null else go(if (at == null) list.lastIndex else (at + list.size - 1) % list.size)
        NavKey.HOME -> if (list.isEmpty()) s to null else go(0)
        NavKey.END -> if (list.isEmpty()) s to null else go(list.lastIndex)
        // ESC closes the menu only when no section is expanded; otherwise it collapses the section
        // and the menu stays open.
        NavKey.ESC -> if (s.expanded == null) s to NavEffect.Close else s.copy(
                expanded = null,
                // Back one rung out of the submenu, not to the parked anchor — ESC pops
                // a level and stays open.
                focus = (s.focus as? MenuFocus.Row)?.let { sectionOf(m, it.id) }?.let { MenuFocus.Row(it.id) } ?: s.focus,
            ) to null
        else -> when (val f = at?.let { list[it] }) {
            // Without a current stop, LEFT, RIGHT and ENTER do nothing.
            null -> s to null
            MenuFocus.Transport -> {
                // With no transport bar, the key is ignored.
                val ok = m.transport?.let(::slots) ?: return s to null
                when (k) {
                    // Steps to the nearest available slot in that direction, staying put at the
                    // edge: with slots [1, 2], LEFT from 1 stays at 1.
                    NavKey.LEFT -> s.copy(slot = ok.lastOrNull { it < s.slot } ?: s.slot) to null
                    NavKey.RIGHT -> s.copy(slot = ok.firstOrNull { it > s.slot } ?: s.slot) to null
                    // Any other key presses the focused transport button.
                    else -> s to NavEffect.Press(
                        when (s.slot) { 0 -> TrayCommand.PREVIOUS; 2 -> TrayCommand.NEXT; else -> TrayCommand.PLAY_PAUSE }
                    )
                }
            }
            is MenuFocus.Row -> {
                val sec = sectionById(m, f.id)
                val parent = sectionOf(m, f.id)
                when {
                    sec != null -> when (k) {
                        // Expands the section and enters its first enabled child, keeping focus on
                        // the section if it has none.
                        NavKey.RIGHT -> s.copy(
                            focus = sec.children.firstOrNull { it.enabled }?.let { MenuFocus.Row(it.id) } ?: s.focus,
                            expanded = sec.id,
                        ) to null
                        // LEFT only collapses when this very section is the expanded one.
                        NavKey.LEFT -> (if (s.expanded == sec.id) s.copy(expanded = null) else s) to null
                        else -> s.copy(expanded = if (s.expanded == sec.id) null else sec.id) to null
                    }
                    // LEFT on a child collapses upward onto its section.
                    parent != null && k == NavKey.LEFT -> s.copy(focus = MenuFocus.Row(parent.id), expanded = null) to null
                    // Only ENTER runs an action row; it yields no effect if the id matches no
                    // action.
                    k == NavKey.ENTER -> s to actionById(m, f.id)?.let(NavEffect::Run)
                    else -> s to null
                }
            }
        }
    }
}
