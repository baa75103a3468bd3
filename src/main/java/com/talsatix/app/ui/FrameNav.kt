package com.talsatix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import com.talsatix.shared.nav.NavState
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.Tab

/**
 * The navigation frame: one stack of screens per tab. Every change goes through [go], which
 * tells [onNav] the next state before it takes effect.
 */
@Stable
class FrameNav(private val onNav: (NavState) -> Unit) {
    private val stacks = HashMap<Tab, List<Screen>>()

    var nav: NavState by mutableStateOf(NavState(Tab.WAVES))
        private set

    /** Actions screens place in the top bar, under their entry's [NavState.currentKey]. */
    val barActions = mutableStateMapOf<String, @Composable () -> Unit>()

    val canGoBack: Boolean get() = nav.depth > 1

    /** Shows [tab] where it was left; tapping the shown tab returns it to its root. */
    fun tap(tab: Tab) = go(if (tab == nav.tab) NavState(tab) else NavState(tab, stacks[tab] ?: listOf(Screen.Root(tab))))

    fun push(screen: Screen) {
        if (screen != nav.current) go(nav.copy(stack = nav.stack + screen))
    }

    /** Pops the current screen; false at a tab's root. */
    fun back(): Boolean {
        if (!canGoBack) return false
        go(nav.copy(stack = nav.stack.dropLast(1)))
        return true
    }

    fun go(state: NavState) {
        if (state == nav) return
        onNav(state)
        stacks[nav.tab] = nav.stack
        stacks[state.tab] = state.stack
        nav = state
    }

    /** Draws the current entry; [content] gets its screen and key. */
    @Composable
    fun Entry(content: @Composable (Screen, String) -> Unit) {
        val state = nav
        key(state.currentKey) { content(state.current, state.currentKey) }
    }
}

/** A frame kept across recompositions; [onNav] gets each next state before the change. */
@Composable
fun rememberFrameNav(onNav: (NavState) -> Unit): FrameNav {
    val latest by rememberUpdatedState(onNav)
    return remember { FrameNav { latest(it) } }
}
