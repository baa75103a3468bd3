package com.talsatix.desktop.audio.http

/**
 * Idle keep-alive connections, keyed by `scheme://host:port`. [take] hands a connection to one
 * caller; [put] parks it again after a cleanly read body. At most [maxIdle] are kept.
 */
class ConnectionPool(private val maxIdle: Int = 4) {
    private val idle = ArrayDeque<Conn>()
    private var closed = false

    /** An idle, still usable connection for [key], or null. */
    fun take(key: String): Conn? {
        val stale = ArrayList<Conn>()
        val found = synchronized(this) {
            val it = idle.iterator()
            var hit: Conn? = null
            while (it.hasNext()) {
                val c = it.next()
                if (!c.usable) { it.remove(); stale += c; continue }
                if (c.key == key) { it.remove(); hit = c; break }
            }
            hit
        }
        stale.forEach { it.closeQuietly() }
        return found
    }

    fun put(c: Conn) {
        val drop = synchronized(this) {
            if (closed || !c.usable) return@synchronized listOf(c)
            idle.addLast(c)
            val out = ArrayList<Conn>()
            while (idle.size > maxIdle) out += idle.removeFirst()
            out
        }
        drop.forEach { it.closeQuietly() }
    }

    /** Closes every idle connection; later puts are closed at once. */
    fun close() {
        val all = synchronized(this) { closed = true; idle.toList().also { idle.clear() } }
        all.forEach { it.closeQuietly() }
    }
}
