package com.talsatix.desktop.platform

import java.awt.Component
import java.awt.Container
import java.awt.EventQueue
import java.awt.GraphicsEnvironment
import java.awt.Window

/**
 * Watches the monitor layout and, when it changes, re-inserts every
 * SkiaLayer in the window tree.
 */
class DisplayWatch(
    /** Current monitor layout as one token; "" when unobservable. */
    private val layout: () -> String,
    /** Invoked from [tick]'s thread when a steady layout changed. */
    private val reset: (String) -> Unit,
) {
    /**
     * settled is null until the first tick; pending holds a new layout seen on only one tick.
     */
    private var settled: String? = null
    private var pending: String? = null

    /**
     * One poll: the first tick adopts the current layout; after that a
     * layout change must be observed on two consecutive ticks before
     * [reset] fires once for it.
     */
    fun tick() {
        val now = layout()
        val s = settled
        if (s == null) {
            settled = now
        } else if (now == s) {
            // Coming back to the settled layout drops the half-seen change, so ticks A, B, A never
            // reset.
            pending = null
        } else if (pending != now) {
            // A first sighting only records the candidate; a flicker B then C restarts the count
            // with C.
            pending = now
        } else {
            // Second consecutive sighting commits: ticks A, B, B fire reset("from=A to=B") once,
            // and further B ticks do nothing.
            settled = now
            pending = null
            reset("from=$s to=$now")
        }
    }

    companion object {
        private const val SKIA_LAYER = "org.jetbrains.skiko.SkiaLayer"

        /** All screens' ids and bounds, joined by ";". */
        fun screenLayout(): String {
            // Headless gives "", which is stable across ticks and so causes no reset by itself.
            if (GraphicsEnvironment.isHeadless()) return ""
            return GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.joinToString(";") { d ->
                val b = d.defaultConfiguration.bounds
                "${d.iDstring}@${b.x},${b.y},${b.width}x${b.height}"
            }
        }

        /** The watch applies on Linux only. */
        fun applies(osName: String): Boolean {
            val n = osName.lowercase()
            return n.startsWith("linux")
        }

        /**
         * Production wiring: every reset runs on the EDT via [EventQueue.invokeLater],
         * and [log] writes the outcome from that same EDT block.
         */
        fun forApp(
            log: (String) -> Unit,
            afterReset: () -> Unit = {},
            screens: () -> String = ::screenLayout,
        ): DisplayWatch {
            // Failures in observing or resetting are caught, never thrown.
            return DisplayWatch(
                layout = { try { screens() } catch (_: Throwable) { "" } },
                reset = { why -> EventQueue.invokeLater {
                    // A failure is logged as "failed:<ClassName>" instead of a layer count, and
                    // afterReset still runs.
                    val n = try { resetLayers(Window.getWindows().filter(Window::isDisplayable)) }
                    catch (e: Throwable) { "failed:${e.javaClass.simpleName}" }
                    log("display changed $why layers=$n")
                    // afterReset goes in its own EDT event, so it runs after this block and after
                    // events already queued.
                    EventQueue.invokeLater {
                        try { afterReset() } catch (_: Throwable) {}
                    }
                }},
            )
        }

        /** Matched by class name, walking the superclass chain. */
        fun isSkiaLayer(c: Component): Boolean {
            // Comparing class names needs no reference to the layer class, and the walk also
            // matches subclasses.
            var k: Class<*>? = c.javaClass
            while (k != null) {
                if (k.name == SKIA_LAYER) return true
                k = k.superclass
            }
            return false
        }

        /**
         * Detaches and re-inserts every layer in [roots] at its former index,
         * restoring its bounds. Returns the layer count.
         */
        fun resetLayers(roots: List<Container>, isLayer: (Component) -> Boolean = ::isSkiaLayer): Int {
            val layers = mutableListOf<Component>()
            // All layers are collected before any is moved, so the tree is not changed while it is
            // walked.
            roots.forEach { walk(it, isLayer, layers) }
            layers.forEach { layer ->
                val parent = layer.parent ?: return@forEach
                // The index is read before removal, so add puts the layer back at the same
                // position among its siblings.
                val idx = parent.components.indexOf(layer)
                val b = layer.bounds
                parent.remove(layer)
                parent.add(layer, idx)
                layer.bounds = b
                parent.revalidate()
                parent.repaint()
            }
            return layers.size
        }

        // Collects layers; does not descend into a matched layer.
        private fun walk(c: Component, isLayer: (Component) -> Boolean, out: MutableList<Component>) {
            if (isLayer(c)) { out.add(c); return }
            if (c is Container) c.components.forEach { walk(it, isLayer, out) }
        }
    }
}
