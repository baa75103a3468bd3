/*
 * Keeps a stack of back handlers registered from composition, so handlers composed later sit
 * higher. Each Handler call adds its entry when it enters composition and removes it on disposal.
 * SideEffect copies the latest enabled flag and lambda into the entry after every applied
 * composition, so dispatch and closeOverlays read current values.
 */
package com.talsatix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.talsatix.ui.platform.OcBack

/**
 * [OcBack] の上に独自の LIFO スタックを載せる: 画面ごとの [Handler] がハンドラを push し、
 * [dispatch] が有効なハンドラのうち最も上のものを呼ぶ。[closeOverlays] は指定された
 * 基底ハンドラより上にある有効なハンドラをすべて呼ぶ。
 */
class DesktopOcBack : OcBack {

    /**
     * enabled is snapshot state, so readers of canDispatch in composition are notified when it
     * flips; onBack is a plain field because it is only read when invoked.
     */
    private class Entry(initial: Boolean, initialOnBack: () -> Unit) {
        var enabled by mutableStateOf(initial)
        var onBack: () -> Unit = initialOnBack
    }

    /**
     * Kept in registration order, so the last element is the top of the stack.
     */
    private val entries = mutableStateListOf<Entry>()

    @Composable
    override fun Handler(enabled: Boolean, onBack: () -> Unit) {
        val entry = remember { Entry(enabled, onBack) }
        // onBack（=f(state) の lambda）は再コンポーズごとに同一性が変わる。最新の
        // もの（enabled フラグ含む）を毎コンポジションの末尾でスタックに同期し、
        // dispatch 時に stale な state を読まないようにする。
        SideEffect {
            entry.enabled = enabled
            entry.onBack = onBack
        }
        DisposableEffect(Unit) {
            // With the Unit key, the entry is added once per lifetime in composition, not on every
            // recomposition.
            entries.add(entry)
            onDispose { entries.remove(entry) }
        }
    }

    /** スタック top を呼び、ハンドラを消費したら true を返す。 */
    fun dispatch(): Boolean {
        val top = entries.lastOrNull { it.enabled } ?: return false
        top.onBack()
        return true
    }

    val canDispatch: Boolean get() = entries.any { it.enabled }

    fun closeOverlays(base: () -> Unit): Boolean {
        // A copy, so onBack calls that remove entries from the live list do not disturb the scan.
        val snapshot = entries.toList()
        // Matches by identity, so base must be the exact lambda instance last passed to Handler.
        // For example, with [A, B(disabled), C] and base A: baseIndex is 0, overlays is [C], C
        // runs and the result is true.
        val baseIndex = snapshot.indexOfLast { it.onBack === base }
        if (baseIndex < 0) return false // base が未登録
        // base より上にあるエントリがオーバーレイ。
        // 有効なもので最も新しいものから順に閉じる。
        val overlays = snapshot.drop(baseIndex + 1).filter { it.enabled }
        for (overlay in overlays.asReversed()) overlay.onBack()
        return overlays.isNotEmpty()
    }
}
